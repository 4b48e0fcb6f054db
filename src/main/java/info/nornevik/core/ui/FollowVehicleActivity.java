/*
 * Follows one vehicle of a trip on a map, with the trip's stops, the vehicle's live position and
 * the device location. Stops come back as a Stop array in a service message after onCreate sends
 * message 11. The vehicle's position comes from a CursorLoader over VehicleProvider. Both sources
 * may arrive before or after the map, so both onMapReady and the data handlers try to draw, and
 * each drawing step needs a non-null map. The fused location client starts only after the map is
 * ready and permission is held. Its fixes reach the map through LocationRelay and move the camera
 * only while following is false.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.VehicleProvider;
import info.nornevik.core.util.Stop;

public class FollowVehicleActivity extends BaseActivity
  implements LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnCameraMoveStartedListener,
  GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

  private static final LocationRequest locationRequest;

  static {
    // Shared by every instance: high-accuracy fixes are asked for every 5 s, and fixes are
    // accepted as often as every 16 ms.
    locationRequest = LocationRequest.create().setInterval(5000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  /**
   * Stays null until the first onResume, which is how onResume chooses initLoader over
   * restartLoader.
   */
  private Loader<Cursor> cursorLoader = null;
  private Snackbar snackbar = null;
  private GoogleMap map = null;
  /**
   * vehicleMarker and routeMarker sit at the same position and are created, animated and removed
   * together; only routeMarker carries the vehicle id tag and the reported title used by the info
   * window.
   */
  private Marker vehicleMarker = null;
  private Marker routeMarker = null;
  /**
   * vehiclePosition and heading hold the latest cursor values even before the map exists, so
   * onMapReady can draw the markers late; a heading of exactly 0 selects the dot icon and skips
   * rotation.
   */
  private LatLng vehiclePosition = null;
  private float heading = 0;
  private LatLngEvaluator positionEvaluator = null;
  private RotationEvaluator rotationEvaluator = null;
  private int tripId = -1;
  private int stopSequence = -1;
  private int routeType = 0;
  private Stop[] stops = null;
  private Context appContext = null;
  private FloatingActionButton fab = null;
  private LatLng lastLocation = null;
  /**
   * The camera is centred on the device only while this is false; the FAB clears it, and a user
   * gesture or the first centring triggered by a location update sets it again.
   */
  private boolean following = true;
  private LocationRelay locationRelay = null;
  private GoogleApiClient locationClient = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_follow_vehicle);

    Intent intent = getIntent();

    String title = intent.getStringExtra("route");
    String subtitle = intent.getStringExtra("headsign");
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(title + " - " + subtitle);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    appContext = getApplicationContext();

    // A missing tripId or stopSequence becomes 0, and a missing type keeps routeType at 0, so
    // stopSequence is never negative after this point.
    tripId = intent.getIntExtra("tripId", 0);
    stopSequence = intent.getIntExtra("stopSequence", 0);
    routeType = intent.getIntExtra("type", routeType);

    positionEvaluator = new LatLngEvaluator();
    rotationEvaluator = new RotationEvaluator();
    locationRelay = new LocationRelay();

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
      .findFragmentById(R.id.map);
    // onMapReady runs later, so map stays null until then and every drawing path checks it.
    mapFragment.getMapAsync(this);

    fab = (FloatingActionButton) findViewById(R.id.fab);
    if (fab != null) {
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Clearing following lets centerOnLocation move the camera now and once more on the next
          // location update.
          following = false;
          if (hasLocationPermission()) {
            centerOnLocation(false);
          } else {
            requestLocationPermission();
          }
        }
      });
    }


    // The reply is handled under case 11 in handleServiceMessage, possibly before the map is
    // ready.
    requestStops();

    // Runs only on a fresh start and not when the activity is recreated with saved state.
    if (savedInstanceState == null) {
      clearProviderCache();
    }
  }

  @Override
  protected void onServiceReady() {

  }

  @Override
  protected void handleServiceMessage(Message msg) {
    // Only message 11 is handled, and a null payload leaves any earlier stops in place.
    switch (msg.what) {
      case 11:
        if (msg.obj != null) {
          stops = (Stop[]) msg.obj;
          // If the map is not ready yet, this does nothing and onMapReady draws the stops instead.
          drawStopMarkers();
        }
        break;
    }
  }

  /**
   * Works on a background thread. getLocalContentProvider returns the provider object only when it
   * runs in this process, and otherwise null, in which case nothing is cleared.
   */
  private void clearProviderCache() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
          ContentProviderClient client = resolver.acquireContentProviderClient(VehicleProvider.vehicleUri);
          if (client != null) {
            VehicleProvider vehicleProvider = (VehicleProvider) client.getLocalContentProvider();
            if (vehicleProvider != null) {
              vehicleProvider.clearVehicles();
            }
            // ContentProviderClient.close exists from API 24, so older releases use release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              client.close();
            } else {
              client.release();
            }
          }
        }
      }
    }).start();
  }

  private void drawStopMarkers() {
    if (stops != null && map != null) {
      // The four icons are built once per call and shared by all markers added in this call.
      BitmapDescriptor defaultIcon = BitmapDescriptorFactory.fromBitmap(
        createDotBitmap(R.drawable.ic_marker_default));
      BitmapDescriptor blackIcon = BitmapDescriptorFactory.fromBitmap(
        createDotBitmap(R.drawable.ic_marker_black));
      BitmapDescriptor pastIcon = BitmapDescriptorFactory.fromBitmap(
        createDotBitmap(R.drawable.ic_marker_past));
      BitmapDescriptor whiteIcon = BitmapDescriptorFactory.fromBitmap(
        createDotBitmap(R.drawable.ic_marker_white));

      // This is the last index, so sequences are expected to run from 0 to length-1. Example: with
      // 10 stops, lastSequence is 9. With currentStop 3, sequences 0–2 get the past icon, 3 white,
      // 4–8 default and 9 black.
      int lastSequence = stops.length - 1;
      // A negative stopSequence counts as 0, so every stop from sequence 0 upward is treated as
      // still ahead.
      int currentStop = stopSequence >= 0 ? stopSequence : 0;
      int pointCount = 0;
      if (map != null) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Stop stop : stops) {
          int sequence = stop.sequence;
          // Stop coordinates are integers scaled by a million, so a lat of 59912345 becomes
          // 59.912345 degrees.
          LatLng stopPosition = new LatLng(stop.lat / 1E6, stop.lon / 1E6);
          builder.include(stopPosition);
          pointCount++;

          MarkerOptions markerOptions;
          // Sequences below the current stop or beyond lastSequence fall through to the past icon.
          if (sequence >= currentStop && sequence <= lastSequence) {
            if (sequence == currentStop) {
              markerOptions = new MarkerOptions()
                .position(stopPosition)
                .icon(whiteIcon)
                .anchor(0.5f, 0.5f)
                .title(stop.name)
                .snippet(stop.stopId);
              map.addMarker(markerOptions);
            } else if (sequence == lastSequence) {
              markerOptions = new MarkerOptions()
                .position(stopPosition)
                .icon(blackIcon)
                .anchor(0.5f, 0.5f)
                .title(stop.name)
                .snippet(stop.stopId);
              map.addMarker(markerOptions);
            } else {
              markerOptions = new MarkerOptions()
                .position(stopPosition)
                .icon(defaultIcon)
                .anchor(0.5f, 0.5f)
                .title(stop.name)
                .snippet(stop.stopId);
              map.addMarker(markerOptions);
            }
          } else {
            markerOptions = new MarkerOptions()
              .position(stopPosition)
              .icon(pastIcon)
              .anchor(0.5f, 0.5f)
              .title(stop.name)
              .snippet(stop.stopId);
            map.addMarker(markerOptions);
          }
        }
        // LatLngBounds.Builder.build throws when no point was included, so an empty stop array
        // leaves the camera alone.
        if (pointCount > 0) {
          LatLngBounds bounds = builder.build();
          int padding = 50;
          // newLatLngBounds with padding in pixels throws if the map view has not been laid out
          // yet; the error is swallowed and the camera keeps its position.
          try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.moveCamera(cameraUpdate);
          } catch (Exception err) {
          }
        }
      }
    }
  }

  /**
   * The drawable is stretched over a square bitmap whose side is the map_dot_marker_size dimension
   * in pixels.
   */
  private Bitmap createDotBitmap(int resourceId) {
    int size = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Drawable shape = ContextCompat.getDrawable(this, resourceId);
    shape.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    shape.draw(canvas);
    return bitmap;
  }

  public void requestStops() {
    sendMessage(11, tripId, stopSequence);
  }

  /**
   * Scales by densityDpi over 160 and truncates, so 50 dp at 480 dpi gives 50 × 3 = 150 px.
   */
  public static int dpToPx(float dp, Context context) {
    return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * size is in dp and the icon is square; the bounds must be set before drawing or the drawable
   * paints nothing into the bitmap.
   */
  private BitmapDescriptor createMarkerIcon(Drawable icon, int size) {
    int height = dpToPx(size, appContext);
    int width = dpToPx(size, appContext);
    icon.setBounds(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    icon.draw(canvas);

    return BitmapDescriptorFactory.fromBitmap(bitmap);
  }

  /**
   * Callers run this only after vehiclePosition is set. A zero heading gives an unrotated dot and
   * any other heading gives a pointer rotated by it; flat makes the rotation follow the map, and
   * zIndex 1 keeps it under the route marker.
   */
  private Marker createVehicleMarker() {
    Marker marker = null;
    if (map != null) {
      VectorDrawableCompat icon;
      MarkerOptions options;
      if (heading == 0) {
        icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_vehicle_dot, null);
        options = new MarkerOptions()
          .position(vehiclePosition)
          .anchor(0.5f, 0.5f)
          .flat(true)
          .zIndex(1.0f)
          .icon(createMarkerIcon(icon, 50));
      } else {
        icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_vehicle_pointer, null);
        options = new MarkerOptions()
          .position(vehiclePosition)
          .anchor(0.5f, 0.5f)
          .rotation(heading)
          .flat(true)
          .zIndex(1.0f)
          .icon(createMarkerIcon(icon, 50));
      }
      marker = map.addMarker(options);
    }
    return marker;
  }

  private Marker createRouteMarker() {
    Marker marker = null;
    if (map != null) {
      VectorDrawableCompat icon;
      MarkerOptions options;
      // Each known routeType selects its own icon; 3 and any unknown value fall back to the bus
      // icon.
      switch (routeType) {
        case 0:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_tram, null);
          break;
        case 2:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_rail, null);
          break;
        case 1:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_metro, null);
          break;
        case 4:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_ferry, null);
          break;
        case 5:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_cablecar, null);
          break;
        case 7:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_gondola, null);
          break;
        case 3:
        default:
          icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_route_bus, null);
          break;
      }
      // The vector is tinted white, drawn at 24 dp and given zIndex 2, so it sits on top of the
      // larger vehicle marker.
      int color = ContextCompat.getColor(appContext, R.color.white);
      DrawableCompat.setTint(icon, color);
      options = new MarkerOptions()
        .position(vehiclePosition)
        .anchor(0.5f, 0.5f)
        .flat(true)
        .zIndex(2.0f)
        .icon(createMarkerIcon(icon, 24));
      marker = map.addMarker(options);
    }
    return marker;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Leads through onCursorLoaded to updateFromCursor, which reads only the first row.
    onCursorLoaded(loader, cursor);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    if (googleMap != null) {
      map = googleMap;
      // Clearing removes any markers left from an earlier map instance, so stops and vehicle
      // markers are redrawn below from the saved state.
      map.clear();
      map.getUiSettings().setCompassEnabled(false);
      map.getUiSettings().setMapToolbarEnabled(false);
      map.getUiSettings().setMyLocationButtonEnabled(false);

      map.setLocationSource(locationRelay);
      map.setInfoWindowAdapter(new VehicleInfoWindowAdapter());
      map.setOnCameraMoveStartedListener(this);
      map.setOnMarkerClickListener(this);

      drawStopMarkers();

      MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
      map.setMapStyle(options);
      // Covers a cursor that arrived before the map, when updateFromCursor could only store the
      // position.
      if (vehiclePosition != null) {
        vehicleMarker = createVehicleMarker();
        routeMarker = createRouteMarker();
      }

      connectLocationClient();
    }
  }

  @Override
  public void onCameraMoveStarted(int reason) {
    // Only a user gesture stops the centring; camera moves started by code leave following as it
    // is, though the FAB icon still switches to the not-fixed icon.
    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
      following = true;
    }
    if (fab != null) {
      fab.setImageResource(R.drawable.ic_gps_not_fixed);
    }
  }

  /**
   * A null location is ignored. Otherwise the fix feeds the my-location layer through the relay,
   * is stored for the FAB, and recentres the camera while following is false.
   */
  private void updateLocation(Location location, boolean fromLocationUpdate) {
    if (location != null) {
      locationRelay.dispatchLocation(location);
      lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
      if (!following) {
        centerOnLocation(fromLocationUpdate);
      }
    }
  }

  /**
   * One inflated view is reused for every marker; returning null from getInfoWindow keeps the
   * default frame around the contents from getInfoContents.
   */
  private class VehicleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View infoView;

    VehicleInfoWindowAdapter() {
      infoView = getLayoutInflater().inflate(R.layout.custom_infowindow, null);
    }

    private void fillInfoWindow(Marker marker, View view) {
      if (view != null && marker != null) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        // A non-empty tag identifies the route marker, whose title holds the reported time; stop
        // markers have no tag and show the stop name with their stopId after a hash sign.
        String vehicleId = (String) marker.getTag();
        if (!TextUtils.isEmpty(vehicleId)) {
          title.setText(getString(R.string.vehicle_id) + ": " + vehicleId);
          String reported = marker.getTitle();
          subtitle.setText(getString(R.string.reported_at) + ": " + reported);
        } else {
          title.setText(marker.getTitle());
          subtitle.setText("#" + marker.getSnippet());
        }
      }
    }

    @Override
    public View getInfoWindow(Marker marker) {
      return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
      fillInfoWindow(marker, infoView);
      return infoView;
    }
  }

  /**
   * Returning true stops the map's default click handling, so the camera does not jump to the
   * marker. The info window opens only for titled markers, which excludes the untitled vehicle
   * marker.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    String title = marker.getTitle();
    if (!TextUtils.isEmpty(title)) {
      marker.showInfoWindow();
    }
    return true;
  }

  /**
   * Keeps the current zoom and animates over 500 ms. Trace: a FAB tap centres with following still
   * false; the next location update centres again and sets following to true, so later updates
   * leave the camera alone until the FAB is tapped again.
   */
  private void centerOnLocation(boolean fromLocationUpdate) {
    if (map != null && !following) {
      if (lastLocation != null) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, map.getCameraPosition().zoom), 500, null);
        fab.setImageResource(R.drawable.ic_gps_fixed);
      }
      if (fromLocationUpdate) {
        following = true;
      }
    }
  }

  private class RotationEvaluator {
    // Rotates the shorter way round.
    public float interpolate(float fraction, float fromRotate, float toRotate) {
      float diff = toRotate - fromRotate;
      // From 350 to 10, diff is -340, which becomes -340 + 360 = 20, so at fraction 0.5 the result
      // is 360; results can leave the 0–360 range.
      float realDiff = (Math.abs(diff) > 180) ? diff - Math.signum(diff) * 360f : diff;
      return fromRotate + realDiff * fraction;
    }
  }

  private class LatLngEvaluator {
    // Interpolates the longitude the shorter way across the 180 degree meridian.
    public LatLng interpolate(float fraction, LatLng from, LatLng to) {
      // Latitude is interpolated linearly with no wrap.
      double lat = (to.latitude - from.latitude) * fraction + from.latitude;

      double deltaLon = to.longitude - from.longitude;
      // From 170 to -170, the delta of -340 becomes 20, so halfway is 180; LatLng normalises any
      // longitude past 180 back into range.
      double realDeltaLon = (Math.abs(deltaLon) > 180) ? deltaLon - Math.signum(deltaLon) * 360f : deltaLon;
      double lng = from.longitude + realDeltaLon * fraction;

      return new LatLng(lat, lng);
    }
  }

  /**
   * Property.of reaches Marker's getPosition and setPosition by name, and the two-second animation
   * starts from the marker's current position.
   */
  private void animateVehicleMove(final Marker vehicleMarker,
                                  LatLng toPosition,
                                  final LatLngEvaluator latLngInterpolator) {
    TypeEvaluator<LatLng> positionEval = new TypeEvaluator<LatLng>() {
      @Override
      public LatLng evaluate(float v, LatLng startValue, LatLng endValue) {
        return latLngInterpolator.interpolate(v, startValue, endValue);
      }
    };

    ObjectAnimator animator = ObjectAnimator.ofObject(vehicleMarker, Property.of(Marker.class, LatLng.class, "position"),
      positionEval, toPosition);
    animator.setDuration(2000);
    animator.start();
  }

  /**
   * Animates through Marker's getRotation and setRotation over one second, taking the short way
   * round via RotationEvaluator.
   */
  private void animateVehicleRotation(final Marker vehicleMarker,
                                      Float toRotation,
                                      final RotationEvaluator rotationInterpolator) {
    TypeEvaluator<Float> rotationEval = new TypeEvaluator<Float>() {
      @Override
      public Float evaluate(float v, Float startValue, Float endValue) {
        return rotationInterpolator.interpolate(v, startValue, endValue);
      }
    };

    ObjectAnimator animator = ObjectAnimator.ofObject(vehicleMarker, Property.of(Marker.class, Float.class, "rotation"),
      rotationEval, toRotation);
    animator.setDuration(1000);
    animator.start();
  }

  /**
   * Builds the client at most once and needs both a ready map and location permission, so it is
   * called again when permission is granted; onResume and onPause reconnect and disconnect the
   * same client.
   */
  private void connectLocationClient() {
    if (map != null) {
      if (hasLocationPermission()) {
        if (locationClient == null) {
          locationClient = new GoogleApiClient.Builder(appContext)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
              @Override
              public void onConnected(Bundle bundle) {
                // The last known fix is passed with fromLocationUpdate false, so it can centre the
                // camera but never sets following.
                updateLocation(LocationServices.FusedLocationApi.getLastLocation(locationClient), false);
                if (ActivityCompat.checkSelfPermission(FollowVehicleActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED) {
                  // The my-location layer draws from locationRelay, which was set as the map's
                  // location source in onMapReady.
                  map.setMyLocationEnabled(true);
                  LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest,
                    new com.google.android.gms.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                      updateLocation(location, true);
                    }
                  });
                }
              }

              @Override
              public void onConnectionSuspended(int i) {

              }
            })
            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

              @Override
              public void onConnectionFailed(ConnectionResult connectionResult) {

              }
            })
            .build();

          locationClient.connect();
        }
      }
    }
  }

  public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
    updateFromCursor(cursor);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The column order fixes the indexes in updateFromCursor: 1 vehicle_id, 2 heading, 3 lat, 4
    // lon, 9 reported. These lat and lon values are read as plain degrees, unlike the scaled stop
    // coordinates.
    String[] projection = {
      "_id",
      "vehicle_id",
      "heading",
      "lat",
      "lon",
      "route",
      "destination",
      "delayed",
      "next_stop_id",
      "reported"
    };
    // With no selection, every row is queried, and only the first is used.
    return new CursorLoader(this, VehicleProvider.vehicleUri, projection, null, null, null);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  // Passes device locations on to the map unless paused.
  private static class LocationRelay implements LocationSource {

    /**
     * The map sets this through activate when the my-location layer turns on and clears it through
     * deactivate; while paused is true, fixes are dropped.
     */
    private LocationSource.OnLocationChangedListener listener = null;
    private boolean paused = false;

    public void dispatchLocation(Location location) {
      if (listener != null) {
        if (!paused) {
          listener.onLocationChanged(location);
        }
      }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
      this.listener = listener;
    }

    @Override
    public void deactivate() {
      listener = null;
    }

    public void pause() {
      paused = true;
    }

    public void resume() {
      paused = false;
    }
  }

  private void updateFromCursor(Cursor cursor) {
    // A null or empty cursor changes nothing, so the markers keep their last state.
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      vehiclePosition = new LatLng(cursor.getDouble(3), cursor.getDouble(4));
      heading = cursor.getFloat(2);
      if (map != null) {
        // A null marker means it has never been drawn or was removed in onResume, so it is created
        // at the new position; otherwise both markers animate from where they are.
        if (vehicleMarker == null) {
          vehicleMarker = createVehicleMarker();
          routeMarker = createRouteMarker();
        } else {
          animateVehicleMove(vehicleMarker, vehiclePosition, positionEvaluator);
          animateVehicleMove(routeMarker, vehiclePosition, positionEvaluator);
          if (heading != 0) {
            animateVehicleRotation(vehicleMarker, Float.valueOf(heading), rotationEvaluator);
          }
        }
        routeMarker.setTag(cursor.getString(1));
        routeMarker.setTitle(cursor.getString(9));
        // An open info window shows a static snapshot, so it is hidden and shown again to pick up
        // the new title.
        if (routeMarker.isInfoWindowShown()) {
          routeMarker.hideInfoWindow();
          routeMarker.showInfoWindow();
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      // The toolbar's up arrow acts like the back button.
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Disconnecting stops the location updates while the activity is paused, and the relay drops
    // any fix that still arrives.
    if (locationClient != null) {
      locationClient.disconnect();
    }
    locationRelay.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Loader id 1 is created on the first resume and requeried on every later one.
    if (cursorLoader == null) {
      cursorLoader = getSupportLoaderManager().initLoader(1, null, this);
    } else {
      cursorLoader = getSupportLoaderManager().restartLoader(1, null, this);
    }
    // Removing the markers makes the next cursor recreate them at the current position rather than
    // animate from a stale one.
    if (map != null) {
      if (vehicleMarker != null) {
        vehicleMarker.remove();
        vehicleMarker = null;
      }
      if (routeMarker != null) {
        routeMarker.remove();
        routeMarker = null;
      }
    }
    if (locationClient != null) {
      locationClient.connect();
    }
    locationRelay.resume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      // An empty grantResults array counts as a denial. A denial leaves an indefinite snackbar
      // whose action opens the app settings and closes this activity.
      case 11111: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          connectLocationClient();
          if (snackbar != null) {
            snackbar.dismiss();
          }
        } else {
          snackbar = Snackbar.make(fab, getString(R.string.requires_location_permission), Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(R.string.enable), new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                openAppSettings();
                finish();
              }
            });
          snackbar.show();
        }
      }
      default:
        break;
    }
  }
}
