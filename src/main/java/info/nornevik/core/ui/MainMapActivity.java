/*
 * Shows transit stops on a Google map in two tabs: stops inside the visible region (tab 0) or the
 * user's favourite stops (tab 1). Requests go out through sendMessage with codes 1, 12 and 20, and
 * replies come back through handleServiceMessage under the same codes to showStops, zoomToStops
 * and showRoutes. Stops become cluster items drawn by StopClusterRenderer, and tapping a stop
 * marker fetches its route names for the info window. Positions come from the fused location
 * client through a pausable LocationSource. Camera, zoom, tab and traffic state are saved to
 * preferences in onPause and read back in onCreate and onResume.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.util.Route;
import info.nornevik.core.util.Stop;

import java.util.Arrays;
import java.util.HashSet;

public class MainMapActivity extends MainBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Stop>, ClusterManager.OnClusterInfoWindowClickListener<Stop>, ClusterManager.OnClusterItemClickListener<Stop>, ClusterManager.OnClusterItemInfoWindowClickListener<Stop>
{
	/**
	 * One request shared by all instances: updates about every 5000 ms, no faster than every 16
	 * ms, at high accuracy.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create().setInterval(5000L).setFastestInterval(16L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	/**
	 * Created once, in the first onMapReady call. Until then stop lists are ignored.
	 */
	private ClusterManager<Stop>	clusterManager = null;
	private StopClusterRenderer		clusterRenderer = null;
	/**
	 * Marker shown in place of the stops when a reply holds more than 1000 of them. Tapping it
	 * zooms in.
	 */
	private Marker						zoomInMarker = null;
	/**
	 * Last tapped stop marker. Route names are shown only in its info window.
	 */
	private Marker						highlightedMarker = null;
	/**
	 * Comma-joined route short names for highlightedMarker. It is null from the tap until the
	 * routes reply arrives.
	 */
	private String						routeNames = null;
	
	/**
	 * Reuses one inflated view for every info window. getInfoWindow returns null so the map keeps
	 * its default frame and takes only the contents from getInfoContents.
	 */
	private class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		/**
		 * Inflated once, with the activity's inflater, when the adapter is built in onMapReady.
		 */
		private final View infoWindowView = getLayoutInflater().inflate(R.layout.custom_infowindow, null);
	
		@Override
		public View getInfoWindow(Marker marker)
		{
			return null;
		}
	
		@Override
		public View getInfoContents(Marker marker)
		{
			fillInfoWindow(marker, infoWindowView);
		
			return infoWindowView;
		}
	
		private void fillInfoWindow(Marker marker, View view)
		{
			if (view != null && marker != null)
			{
				TextView textView = (TextView) view.findViewById(R.id.title);
				textView.setText(marker.getTitle());

				textView = (TextView) view.findViewById(R.id.subtitle);
				// The snippet holds the stop id set by the renderer, so a stop with id 1234 shows
				// "#1234".
				textView.setText("#" + marker.getSnippet());

				textView = (TextView) view.findViewById(R.id.extra);

				// The route line appears only for the marker whose routes were requested and have
				// arrived. Any other marker, or the same one before the reply, hides the line.
				if (highlightedMarker != null && highlightedMarker.hashCode() == marker.hashCode() &&
					!TextUtils.isEmpty(routeNames))
				{
					textView.setText(routeNames);
					textView.setVisibility(View.VISIBLE);
				}
				else
				{
					textView.setVisibility(View.GONE);
				}

				// The hint row is made visible for every marker.
				view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Application context set in onCreate, used for the cluster manager, icons and intents.
	 */
	private Context						context = null;
	private SharedPreferences			preferences = null;
	private FloatingActionButton		locateFab = null;
	private GoogleMap					map = null;
	private GoogleApiClient				apiClient = null;
	private Snackbar					permissionSnackbar = null;
	/**
	 * Last reported position. It stays null until the first fix, and without it centerOnUser
	 * cannot move the camera.
	 */
	private LatLng						lastLatLng = null;
	
	// Passes location updates on to the map unless paused
	private static class PausableLocationSource implements LocationSource
	{
		private boolean							paused = false;
		/**
		 * Listener handed over by the map in activate. It is null after deactivate, so
		 * dispatchLocation drops fixes.
		 */
		private LocationSource.OnLocationChangedListener activateListener = null;
		
		public void dispatchLocation(Location location)
		{
			if (activateListener != null && !paused)
			{
				activateListener.onLocationChanged(location);
			}
		}
		
		@Override
		public void deactivate()
		{
			activateListener = null;
		}

		@Override
		public void activate(LocationSource.OnLocationChangedListener listener)
		{
			activateListener = listener;
		}
		
		public void pause()
		{
			paused = true;
		}
		
		public void resume()
		{
			paused = false;
		}
	}

	private PausableLocationSource		locationSource = null;
	/**
	 * While true, new fixes still move the location dot but no longer recentre the camera. Camera
	 * moves, the favourites tab and the first live fix set it, and the locate button clears it.
	 */
	private boolean						followingLocation = false;
	private boolean						trafficEnabled = false;
	/**
	 * Camera target in degrees. Preferences hold it as microdegrees in a long.
	 */
	private double						savedLatitude = 0.0;
	private double						savedLongitude = 0.0;
	/**
	 * Shared by onMapReady, centerOnUser and onPause. onCameraIdle refreshes it, so recentring
	 * keeps the user's zoom.
	 */
	private float						zoomLevel = 15.0f;
	/**
	 * 0 is the all-stops tab, 1 the favourites tab. It is also the TabLayout position.
	 */
	private int							currentTab = 0;
	private int							favouriteLoaderId = 1;
	private Loader<Cursor>	favouritesLoader = null;

	/**
	 * Draws each stop as a small round icon, black for stations, and paints every cluster in the
	 * primary colour. Clustering can be switched off so that each stop is drawn alone.
	 */
	private class StopClusterRenderer extends DefaultClusterRenderer<Stop>
	{
		private BitmapDescriptor markerIconDefault = null;
		private BitmapDescriptor markerIconBlack = null;
		/**
		 * Set by showStops before each re-cluster: true at zoom 15 or less.
		 */
		public boolean clusteringEnabled = true;

		public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<Stop> clusterManager)
		{
			super(context, map, clusterManager);

			markerIconDefault = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_default));
			markerIconBlack = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_black));
		}

		@Override
	    protected int getColor(int bucket)
		{
	        // Ignores the bucket, so clusters of every size share one colour.
	        return ContextCompat.getColor(context, R.color.colorPrimary);
	    }

		@Override
		protected void onBeforeClusterItemRendered(Stop item, MarkerOptions markerOptions)
		{
			// Only isStation == 1 gets the black icon; any other value gets the default one. The
			// title and snippet set here are what onMarkerClick and the info window read back.
			if (item.isStation == 1)
			{
				markerOptions.icon(markerIconBlack).anchor(0.5f, 0.5f).title(item.name).snippet(item.stopId);
			}
			else
			{
				markerOptions.icon(markerIconDefault).anchor(0.5f, 0.5f).title(item.name).snippet(item.stopId);
			}
		}

		@Override
	    protected boolean shouldRenderAsCluster(Cluster<Stop> cluster)
		{
			// When disabled, every cluster is drawn as its individual markers.
			if (clusteringEnabled)
			{
				return super.shouldRenderAsCluster(cluster);
			}

	        return false;
	    }

		/**
		 * Renders a drawable into a square bitmap whose side is map_dot_marker_size pixels,
		 * stretching the drawable to fill it.
		 */
		private Bitmap createMarkerBitmap(int drawableId)
		{
			Resources resources = getResources();
			int size = resources.getDimensionPixelSize(R.dimen.map_dot_marker_size);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Drawable drawable;
			Canvas canvas = new Canvas(bitmap);
			
			drawable = ContextCompat.getDrawable(context, drawableId);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawable.draw(canvas);

			return bitmap;
		}
	}

	// ------------ Methods ------------
	
	private void requestStopRoutes(int markerHash, String stopId)
	{
		// The reply comes back under code 20 to showRoutes. The marker hash travels with the stop
		// id.
		Bundle data = new Bundle();
		
		data.putString("stopId", stopId);
		sendMessage(20, markerHash, data);
	}

	/**
	 * Every fix goes to the map's location dot, unless the source is paused, and updates
	 * lastLatLng. The camera follows only while followingLocation is false. With the last-known
	 * fix (false) and then a live fix (true), both recentre the camera, and the second sets
	 * followingLocation so later fixes do not.
	 */
	private void updateLocation(Location location, boolean followLocation)
	{
		if (location != null)
		{
			locationSource.dispatchLocation(location);
			lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			
			if (!followingLocation)
			{
				centerOnUser(followLocation);
			}
		}
	}
	
	/**
	 * Animates to lastLatLng at the current zoomLevel over 500 ms. With followLocation true it
	 * sets followingLocation even when there is no position yet, so no later fix will recentre.
	 */
	private void centerOnUser(boolean followLocation)
	{
		if (map != null && !followingLocation)
		{
			if (lastLatLng != null)
			{
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, zoomLevel), 500, null);
				locateFab.setImageResource(R.drawable.ic_gps_fixed);
			}
			
			if (followLocation)
			{
				followingLocation = true;
			}
		}
	}
	
	private void showRoutes(Route[] results)
	{
		// A null or empty reply leaves routeNames as it was, which after a tap is null.
		if (results != null && results.length > 0)
		{
			// The set drops duplicate short names before sorting.
			HashSet<String> names = new HashSet<>();

			for (Route route : results)
			{
				if (route != null)
				{
					names.add(route.shortName);
				}
			}
			
			String[] shortNames = new String[names.size()];
			
			names.toArray(shortNames);
			// The sort is by string, not by number. Routes "12", "3", "12" give the set
			// {"12","3"}, sorted to "12","3", joined as "12, 3".
			Arrays.sort(shortNames);
			
			routeNames = "";
			
			for (String name : shortNames)
			{
				if (TextUtils.isEmpty(routeNames))
				{
					routeNames = name;
				}
				else
				{
					routeNames += ", " + name;
				}
			}
			
			if (!TextUtils.isEmpty(routeNames) && highlightedMarker != null)
			{
				// Reopening the window makes getInfoContents run again, now with the route line
				// filled.
				highlightedMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Frames all given stops on the camera and then shows them. It is used for the favourites
	 * reply.
	 */
	private void zoomToStops(Stop[] stops)
	{
		if (map != null)
		{
			int padding = 50;
			LatLngBounds.Builder boundsBuilder;
			LatLngBounds bounds = null;
			
			boundsBuilder = new LatLngBounds.Builder();
			
			for (Stop stop : stops)
			{
				if (stop != null)
				{
					// Stop coordinates are microdegrees: a lat of 59913000 becomes 59.913.
					boundsBuilder.include(new LatLng(stop.lat / 1e6, stop.lon / 1e6));
					stop.isHidden = true;
				}
			}
			
			try
			{
				// build throws IllegalStateException when no stop was included, and
				// newLatLngBounds can throw before the map is laid out. Both are caught, so the
				// camera stays put while the stops are still shown.
				bounds = boundsBuilder.build();
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			showStops(stops);
		}
	}

	private void requestStopsByIds(String[] stopIds)
	{
		Bundle data = new Bundle();
		
		data.putStringArray("stopIds", stopIds);
		
		// The reply comes back under code 12 to zoomToStops.
		sendMessage(12, data);
	}
	
	private void showStops(Stop[] stops)
	{
		int counter = 0;
		// Shadows the field. It stays 0 when there is no map, which leaves clustering on.
		float zoomLevel = 0.0f;
	
		if (map != null)
		{
			CameraPosition cameraPosition = map.getCameraPosition();
		
			zoomLevel = cameraPosition.zoom;
		}
		
		// Runs even when the list is empty, so the zoom-in prompt is removed either way.
		clearZoomInMarker();

		if (clusterManager != null && stops != null && stops.length > 0)
		{
			// A null or empty list skips this block, leaving the previous items on the map.
			clusterManager.clearItems();
			
			if (clusterRenderer != null)
			{
				// Above zoom 15, for example at 16, every stop is drawn singly.
				clusterRenderer.clusteringEnabled = zoomLevel <= 15.0f;
			}

			for (Stop stop : stops)
			{
				if (stop == null)
				{
					// The array is read up to the first null. Later entries are ignored and not
					// counted.
					break;
				}
				
				clusterManager.addItem(stop);
				counter++;
			}
			
			// With more than 1000 stops added, zoomInMarker is replaced by the marker from
			// addZoomInMarker.
			if (counter > 1000)
			{
				// Clearing and re-clustering removes the drawn stops, so only the zoom-in marker
				// remains. For example, 1001 stops give one marker at the camera centre.
				clusterManager.clearItems();
				clusterManager.cluster();
				zoomInMarker = addZoomInMarker();
			}
			else
			{
				clusterManager.cluster();
			}
		}
	}
	
	@Override
	protected void handleServiceMessage(Message msg)
	{
		// msg.obj is cast to the array type matching each code. Any other code is ignored.
		Object object = msg.obj;

		switch (msg.what)
		{
			case 1:
				showStops((Stop[]) object);
				break;

			case 20:
				showRoutes((Route[]) object);
				break;

			case 12:
				zoomToStops((Stop[]) object);
				break;

			default:
				break;
		}
	}
	
	private void loadFavourites()
	{
		// The first call creates loader 1 and later calls restart it, so the provider is queried
		// again. Results reach onFavouritesLoaded through onLoadFinished.
		if (favouritesLoader == null)
		{
			favouritesLoader = getSupportLoaderManager().initLoader(favouriteLoaderId, null, this);
		}
		else
		{
			favouritesLoader = getSupportLoaderManager().restartLoader(favouriteLoaderId, null, this);
		}
	}

	/**
	 * Sends the visible bounds under code 1 as integer microdegrees. The reply goes to showStops.
	 */
	private void requestStopsInView()
	{
		if (map != null)
		{
			Projection projection = map.getProjection();

			if (projection != null)
			{
				LatLngBounds visibleRegion = projection.getVisibleRegion().latLngBounds;
				LatLng northeast = visibleRegion.northeast;
				LatLng southwest = visibleRegion.southwest;
				// The cast truncates toward zero: 59.91234567 becomes 59912345. Values of ±180
				// degrees, times 1e6, still fit in an int.
				int nlat = (int) (northeast.latitude * 1e6);
				int slat = (int) (southwest.latitude * 1e6);
				int elon = (int) (northeast.longitude * 1e6);
				int wlon = (int) (southwest.longitude * 1e6);
				Bundle data = new Bundle();
	
				data.putInt("slat", slat);
				data.putInt("nlat", nlat);
				data.putInt("elon", elon);
				data.putInt("wlon", wlon);
				
				sendMessage(1, data);
			}
		}
	}

	/**
	 * Replaces any earlier prompt with a marker built from the kplus_marker layout with no
	 * background, centred on the camera target. It returns null when there is no map.
	 */
	private Marker addZoomInMarker()
	{
		Marker result = null;
		
		if (map != null)
		{
			if (zoomInMarker != null)
			{
				zoomInMarker.remove();
			}

			IconGenerator iconGenerator = new IconGenerator(context);

			iconGenerator.setContentView(getLayoutInflater().inflate(R.layout.kplus_marker, null));
			iconGenerator.setBackground(null);

			LatLng latlng = map.getCameraPosition().target;

			result = map.addMarker(new MarkerOptions().position(latlng)
					.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())).anchor(0.5f, 0.5f));
		}
		
		return result;
	}

	/**
	 * The reference is kept after removal. showStops overwrites it only when a new prompt is
	 * added.
	 */
	private void clearZoomInMarker()
	{
		if (zoomInMarker != null)
		{
			zoomInMarker.remove();
		}
	}

	private void connectLocationClient()
	{
		// Builds the client only once, and only after the map exists and permission is held.
		// onMapReady and a granted permission request both call this. Later, onPause disconnects
		// the same client and onResume reconnects it.
		if (map != null && hasLocationPermission() && apiClient == null)
		{
			apiClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API).addConnectionCallbacks(
				new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle)
					{
						// The last known fix is passed with false so that the first live update
						// can still recentre and then start following.
						updateLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient), false);

						// Each (re)connection that holds fine-location permission enables the dot
						// and registers a new listener for updates.
						if (ActivityCompat.checkSelfPermission(MainMapActivity.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						{
							// The dot is fed from locationSource, which onMapReady installed.
							map.setMyLocationEnabled(true);
							LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
								@Override
								public void onLocationChanged(Location location) {
									updateLocation(location, true);
								}
							});
						}
					}

					@Override
					public void onConnectionSuspended(int suspendedCause) {
					}
				}).addOnConnectionFailedListener(
				new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
					}
				}).build();

			apiClient.connect();
		}
	}
	
	// ------------ Overriden methods ------------
	
	// Re-clusters the markers and, on the all stops tab, requests the stops in view
	@Override
	public void onCameraIdle()
	{
		if (map != null)
		{
			// clusterManager is set whenever map is, since both are assigned in onMapReady.
			clusterManager.onCameraIdle();
			
			// On the favourites tab the stop set stays fixed while the camera moves.
			if (currentTab == 0)
			{
				requestStopsInView();
			}
			
			zoomLevel = map.getCameraPosition().zoom;
		}
	}

	// Shows the location button as no longer centred
	@Override
	public void onCameraMoveStarted(int reason)
	{
		locateFab.setImageResource(R.drawable.ic_gps_not_fixed);
	}

	/**
	 * Acts only on the favourites tab. It copies column 1 (stopid in the projection from
	 * onCreateLoader) into a slot for each cursor row and asks for those stops.
	 */
	public void onFavouritesLoaded(Loader<Cursor> loader, Cursor data)
	{
		if (currentTab == 1)
		{
			String[] stopIds = new String[data != null ? data.getCount() : 0];
			
			if (data != null && data.moveToFirst())
			{
				do
				{
					stopIds[data.getPosition()] = data.getString(1);
				}
				while(data.moveToNext());
				
				requestStopsByIds(stopIds);
			}
			else
			{
				// With no cursor or no rows, a snackbar says there are no favourites yet and no
				// request is sent.
				String message = getString(R.string.no_favourite_stops_yet);
				final Snackbar snackbar = Snackbar.make(locateFab, message, Snackbar.LENGTH_LONG);
				
				snackbar.show();
			}
		}
	}

	@Override
	public void onCameraMoveCanceled()
	{
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map = googleMap;

		if (map != null)
		{
			// The cluster manager and renderer are built on the first call and kept afterwards.
			if (clusterManager == null)
			{
				clusterManager = new ClusterManager<Stop>(context, map);
				clusterRenderer = new StopClusterRenderer(context, map, clusterManager);
				clusterManager.setRenderer(clusterRenderer);
				clusterManager.setOnClusterClickListener(this);
				clusterManager.setOnClusterInfoWindowClickListener(this);
				clusterManager.setOnClusterItemInfoWindowClickListener(this);

				// The later setOnMarkerClickListener(this) replaces this listener, so marker taps
				// reach onMarkerClick. Info window clicks still pass through the cluster manager
				// to onClusterItemInfoWindowClick.
				map.setOnMarkerClickListener(clusterManager);
				map.setOnInfoWindowClickListener(clusterManager);
			}

			map.setLocationSource(locationSource);
			map.getUiSettings().setMapToolbarEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setOnCameraIdleListener(this);
			map.setOnCameraMoveStartedListener(this);
			map.setOnCameraMoveListener(this);
			map.setOnCameraMoveCanceledListener(this);
			map.setInfoWindowAdapter(new StopInfoWindowAdapter());
			map.setOnMarkerClickListener(this);
			map.setTrafficEnabled(trafficEnabled);
			// The camera starts at the saved or default position and zoom read in onCreate.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLatitude, savedLongitude), zoomLevel));

			MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);

			map.setMapStyle(mapStyle);
			
			connectLocationClient();
		}
	}

	@Override
	public boolean onClusterClick(Cluster<Stop> cluster)
	{
		return false;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<Stop> cluster)
	{
		
	}
	
	@Override
	public boolean onClusterItemClick(Stop item)
	{
		return false;
	}

	// Opens the next trips of a stop or the dialog of a station
	@Override
	public void onClusterItemInfoWindowClick(Stop stop)
	{
		if (stop != null)
		{
			Intent intent = null;

			// isStation 0 opens the next trips. Any other value opens the station dialog.
			if (stop.isStation == 0)
			{
				try
				{
					intent = new Intent(context, StopNextTripsActivity.class);
					intent.putExtra("stopId", stop.stopId);
					intent.putExtra("stopName", stop.name);
					intent.putExtra("suburb", stop.suburb);
					intent.putExtra("lat", stop.lat);
					intent.putExtra("lon", stop.lon);
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					intent = new Intent(context, StationDialogActivity.class);

					intent.putExtra("id", stop.id);
					intent.putExtra("stopId", stop.stopId);
					intent.putExtra("stopName", stop.name);
					intent.putExtra("suburb", stop.suburb);
					// Only the count of referenced stops is passed, not the references.
					intent.putExtra("children", stop.references.length);
					intent.putExtra("lat", stop.lat);
					intent.putExtra("lon", stop.lon);
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	// Keeps location updates from recentring the camera
	@Override
	public void onCameraMove()
	{
		followingLocation = true;
	}
	
	// Zooms towards a marker, or shows the info window of a stop marker
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returns true for every non-null marker, which suppresses the map's default centring and
		// info window.
		boolean result = false;
		
		if (marker != null)
		{
			result = true;
			
			// Tapping the zoom-in prompt removes it and zooms in one level. The next camera idle
			// then requests the stops in view again.
			if (marker.equals(zoomInMarker))
			{
				if (map != null)
				{
					zoomInMarker.remove();
					map.animateCamera(CameraUpdateFactory.zoomIn());
				}
			}
			else if (!TextUtils.isEmpty(marker.getTitle()))
			{
				if (!marker.equals(highlightedMarker))
				{
					highlightedMarker = marker;
					// Clears the routes of the previous stop so they are never shown under a new
					// one.
					routeNames = null;
					requestStopRoutes(highlightedMarker.hashCode(), highlightedMarker.getSnippet());
				}
				
				marker.showInfoWindow();
			}
			else if (map != null)
			{
				CameraUpdate cameraUpdate;
				CameraPosition cameraPosition = map.getCameraPosition();

				// Centres on the cluster one level closer: a tap at zoom 14 moves to 15 over 500
				// ms. At maximum zoom it falls back to a plain zoom-in.
				if (cameraPosition != null && cameraPosition.zoom < map.getMaxZoomLevel())
				{
					float newZoomLevel = cameraPosition.zoom + 1;

					cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), newZoomLevel);
				}
				else
				{
					cameraUpdate = CameraUpdateFactory.zoomIn();
				}

				map.animateCamera(cameraUpdate, 500, null);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onServiceReady()
	{
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_map);
		
		preferences = getSharedPreferences("nornevikPrefs", MODE_PRIVATE);
		// The application context outlives this activity and is the one passed to the renderer and
		// intents.
		context = getApplicationContext();
	
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// ------------ Tab Layout ------------

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_bar);
		
		// The order of the tabs gives the positions stored in currentTab: all stops, then
		// favourites.
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_all_stops)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_favourite_stops)));
		
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(final TabLayout.Tab tab)
			{
				// Switching tabs empties the map and the cluster items before loading the new set.
				currentTab = tab.getPosition();
				
				if (map != null)
				{
					map.clear();
				}
				
				if (clusterManager != null)
				{
					clusterManager.clearItems();
					clusterManager.cluster();
				}

				if (currentTab == 0)
				{
					requestStopsInView();
				}
				else
				{
					// On favourites the camera no longer follows location updates, so zoomToStops
					// keeps control of it.
					followingLocation = true;
					loadFavourites();
				}
			}

			@Override
			public void onTabUnselected(final TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabReselected(final TabLayout.Tab tab)
			{
			}
		});
		
		currentTab = preferences.getInt("mainTab", currentTab);
		
		// The first tab is already selected once added. Restoring tab 1 fires onTabSelected here,
		// while the map is still null, so only the favourites loader starts.
		tabLayout.getTabAt(currentTab).select();
		
		// ------------
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// The defaults come from resources in microdegrees and are divided down to degrees.
		savedLatitude = preferences.getLong("lat",
				getResources().getInteger(R.integer.center_lat)) / 1E6d;

		savedLongitude = preferences.getLong("lon",
				getResources().getInteger(R.integer.center_lon)) / 1E6d;
		
		zoomLevel = preferences.getFloat("zoom", zoomLevel);
		trafficEnabled = preferences.getBoolean("showTraffic", trafficEnabled);
		
		locationSource = new PausableLocationSource();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		mapFragment.getMapAsync(this);

		locateFab = (FloatingActionButton) findViewById(R.id.fab);

		if (locateFab != null)
		{
			locateFab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Clearing the flag lets centerOnUser move the camera now and lets the next
					// live fix recentre once more.
					followingLocation = false;
					
					if (hasLocationPermission())
					{
						centerOnUser(false);
					}
					else
					{
						requestLocationPermission();
					}
				}
			});
		}
		
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		
		if (navigationView != null)
		{
			navigationView.setNavigationItemSelectedListener(this);
			navigationView.setCheckedItem(currentItem);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Ignores id and args. It always queries the favourites provider for _id and stopid.
		Uri uri = FavouriteStopProvider.contentUri;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		String[] projection =
		{
			"_id",
			"stopid"
		};
		
		selection = "res1!='del'";
					
		CursorLoader cursorLoader = new CursorLoader(
			this,               // Parent activity context
			uri,                // Table to query
			projection,         // Projection to return
			selection,          // Skip entries marked for deletion
			selectionArgs,      // No selection arguments
			sortOrder           // Default sort order
		);

		return cursorLoader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main_map, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		onFavouritesLoaded(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_traffic)
		{
			// The toggled state is written to preferences in onPause, and only when the map
			// exists.
			trafficEnabled = !trafficEnabled;

			if (map != null)
			{
				map.setTrafficEnabled(trafficEnabled);
			}
		}
		else if (item.getItemId() == R.id.menu_map_mode_normal)
		{
			if (map != null)
			{
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
			}
		}
		else if (item.getItemId() == R.id.menu_map_mode_hybrid)
		{
			if (map != null)
			{
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
			}
		}
		else if (item.getItemId() == R.id.menu_map_mode_satellite)
		{
			if (map != null)
			{
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
			}
		}
		else if (item.getItemId() == R.id.menu_map_mode_terrain)
		{
			if (map != null)
			{
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if (apiClient != null)
		{
			apiClient.disconnect();
		}
		
		// Pausing keeps the map's dot from updating while the activity is not in front.
		locationSource.pause();
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("mainTab", currentTab);

		if (map != null)
		{
			// The camera state is saved only once the map exists, so a pause before onMapReady
			// keeps the old values.
			LatLng latLng = map.getCameraPosition().target;

			savedLatitude = latLng.latitude;
			savedLongitude = latLng.longitude;
			zoomLevel = map.getCameraPosition().zoom;

			// Stored as microdegrees: 59.913 becomes 59913000.
			editor.putLong("lat", (long) (savedLatitude * 1E6));
			editor.putLong("lon", (long) (savedLongitude * 1E6));
			editor.putFloat("zoom", zoomLevel);
			editor.putBoolean("showTraffic", trafficEnabled);
		}
		
		// commit writes synchronously before onPause returns.
		editor.commit();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 11111:
			{
				// An empty grantResults, as after a cancelled request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					connectLocationClient();
					
					if (permissionSnackbar != null)
					{
						permissionSnackbar.dismiss();
					}
				}
				else
				{
					String message = getString(R.string.requires_location_permission);
					
					// The indefinite snackbar stays until a later grant dismisses it. Its action
					// opens the app settings and closes this activity.
					permissionSnackbar = Snackbar.make(locateFab, message, Snackbar.LENGTH_INDEFINITE)
						.setAction(getString(R.string.enable), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openAppSettings();
								finish();
							}
						});
					
					permissionSnackbar.show();
				}
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (apiClient != null)
		{
			apiClient.connect();
		}
		
		locationSource.resume();
		
		// The tab is read back because onPause wrote it. On favourites the loader is restarted so
		// changes made elsewhere appear.
		currentTab = preferences.getInt("mainTab", currentTab);
		
		if (currentTab == 1)
		{
			loadFavourites();
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Any exception from starting the activity, not only ActivityNotFoundException, is caught
		// here.
		try
		{
			super.startActivityForResult(intent, requestCode);
		}
		catch (Exception e)
		{
			// Failures to start the activity are ignored
		}
	}
}
