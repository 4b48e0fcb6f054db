package info.nornevik.core.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.service.ReceiveTransitionsIntentService;
import info.nornevik.core.util.TMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen for saving a favourite stop with an optional nickname and proximity alert. The alert is
 * registered as a geofence, and a map snapshot is stored in the files directory.
 */
public class AddFavouriteStopActivity extends AppCompatActivity implements OnMapReadyCallback {

    private final TMApplication application = TMApplication.getInstance();

    private Context context = null;
    private EditText nickInput;
    private Spinner proximitySpinner = null;
    private Button cancelButton;
    private Button okButton;

    private Toast toast = null;
    private GoogleApiClient apiClient = null;
    private GoogleMap map = null;
    private Circle radiusCircle = null;
    private Marker marker = null;

    private String stopId = "";
    private String stopName = "";
    private String suburb = "";
    private String nick = "";
    private int distance = 0;
    private double latitude = 0;
    private double longitude = 0;
    private boolean editMode = false;
    private boolean liteVersion = false;

    // Setup labels & distances for proximity spinner
    private static final String[] proximityLabelsMetric = new String[] { "No Proximity Alert", "100m", "200m", "500m"};
    /**
     * These arrays are parallel and indexed by spinner position. Both label sets map to the same
     * numbers in proximityDistances. Yard values are converted only when the geofence is built, so
     * "200 yards" is stored as 200.
     */
    private static final String[] proximityLabelsYards = new String[] { "No Proximity Alert", "100 yards", "200 yards", "500 yards"} ;
    private static final int[] proximityDistances = new int[] { 0, 100, 200, 500};

    // Create map marker as bitmap
    private Bitmap createMarkerBitmap(int resourceId) {

        Bitmap bitmap = null;

        Resources resources = getResources();
        int markerSize = resources.getDimensionPixelSize(R.dimen.map_dot_marker_size);

        bitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable drawable = ContextCompat.getDrawable(this, resourceId);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        drawable.draw(canvas);

        return bitmap;
    }

    // Create geofence for stop
    private GeofencingRequest buildGeofenceRequest(ArrayList<Geofence> geofence) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofence);

        return builder.build();
    }

    // Remove the radius circle from the map (after the user has changed the proximity alert setting)
    private void removeRadiusCircle() {

        if (radiusCircle != null)
            radiusCircle.remove();
    }

    // Draw the radius circle on the map
    private void drawRadiusCircle() {

        // A latitude or longitude of exactly 0 is treated as an unknown position. That is also the
        // value kept when the intent has no lat/lon.
        if (map == null || distance <=0 || latitude == 0 || longitude == 0)
            return;

        // Destroy the old circle if it exists
        if (radiusCircle != null)
            radiusCircle.remove();

        radiusCircle = map.addCircle(new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(distance)
                .fillColor(ContextCompat.getColor(context,R.color.radius_fill))
                .strokeWidth(0f));
    }

    // Request fine location from the user
    private boolean checkLocationPermission() {

        // Check for location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Haven't got location permission so request it from the user
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11111);

            return false;
        }

        return true;
    }

    // Hide the soft keyboard
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nickInput.getWindowToken(), 0);
    }

    // Create a pending geofence intent
    private PendingIntent createGeofencePendingIntent() {

        Intent intent = new Intent(this, ReceiveTransitionsIntentService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getService(this, 0, intent, flags);
    }

    // Save the stop, nick and proximity alert settings
    private void saveStop() {

        // The same string is the database hash and the geofence request id. Removal relies on
        // rebuilding it identically. For example, stopId "1234" gives "favourite_1234", and a null
        // stopId gives "favourite_null".
        final String hash = "favourite_" + stopId;

        // Save stop in database (if needed)
        new Thread(new Runnable() {
            public void run() {

                String nickName = nickInput.getText().toString();

                ContentValues values = new ContentValues();
                values.put("stopid",stopId);
                values.put("hash", hash);
                values.put("lat",latitude);
                values.put("lon",longitude);
                values.put("name", stopName);
                values.put("suburb", suburb);
                values.put("nick", nickName);
                values.put("distance", distance);

                getContentResolver().insert(FavouriteStopProvider.contentUri, values);

            }
        }).start();

        // Do we have a Google client to setup a geofence with?
        if (apiClient != null) {

            // If a distance is set set then setup geofence, otherwise remove existing geofences
            if (distance > 0) {

                // Converts the stored value to metres, e.g. 500 yards becomes 457.2 m.
                float radius = distance;

                // If not metric then convert yards to metres
                if (getResources().getInteger(R.integer.use_metric) == 0)
                    radius *= 0.9144f;

                // Create a circular geofence based on selected distance
                Geofence geofence = new Geofence.Builder()
                        .setRequestId(hash)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setNotificationResponsiveness(10000)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setCircularRegion(latitude, longitude, radius)
                        .build();

                final ArrayList<Geofence> geofences = new ArrayList<>();
                geofences.add(geofence);

                // Add the stop to geofence API
                if (checkLocationPermission()) {

                    LocationServices.GeofencingApi.addGeofences(
                            apiClient,
                            buildGeofenceRequest(geofences),
                            createGeofencePendingIntent()
                    );
                }

                // We might want to backup the proximity alert with a static map shot
                if (map != null) {

                    GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

                        // A callback fired when we take a static map shot
                        @Override
                        public void onSnapshotReady(final Bitmap bitmap) {

                            new Thread(new Runnable() {
                                public void run() {

                                    FileOutputStream fOut = null;
                                    try {

                                        // Create backup dir if it does not exist
                                        File dir = new File(getFilesDir() + "/favouriteStops/");
                                        if (!dir.exists()) {
                                            dir.mkdir();
                                        }

                                        // Save out the backup map shot
                                        String fileName = getFilesDir() + "/favouriteStops/" + stopId;

                                        fOut = new FileOutputStream(fileName);

                                        // Scales to 600x600 whatever the source aspect ratio. The
                                        // source is recycled right after, so only the scaled copy
                                        // may be used from here.
                                        Bitmap scaledDownBitmap = Bitmap.createScaledBitmap(bitmap, 600, 600, false);

                                        bitmap.recycle();

                                        // PNG is lossless, so the quality value 90 has no effect.
                                        scaledDownBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);

                                        scaledDownBitmap.recycle();

                                    } catch (Exception exception) {

                                        exception.printStackTrace();
                                    } finally {

                                        // Closes the stream on every path, including when
                                        // compression throws.
                                        try {
                                            if(fOut != null)
                                                fOut.close();
                                        } catch (IOException ex) {

                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    };

                    map.snapshot(callback);
                }
            }
            // Removing the proximity alert setting
            else {

                ArrayList<String> geofenceIds = new ArrayList<>();
                geofenceIds.add(hash);

                // Update geofence API
                try {

                    LocationServices.GeofencingApi.removeGeofences(
                            apiClient,
                            geofenceIds
                    );
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        // Finish without saving the proximity alert (the user has no Google API client)
        else {
            finish();
        }

        // Finish after save
        finish();
    }

    // Cancel back to previous activity
    private void cancel() {
        finish();
    }

    // A callback for when the Google map is ready
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map may become ready after the spinner or saved data set distance. Until then
        // drawRadiusCircle returns early, so the circle is drawn here instead.
        if (googleMap != null) {

            map = googleMap;

            // Set initial map setting
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
            map.setMapStyle(options);

            // Create a marker and add to the map
            LatLng latLng = new LatLng(latitude, longitude);

            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_default)))
                    .anchor(0.5f, 0.5f));
            // The title is the stop name; the snippet reads e.g. "Suburb (1234)".
            marker.setTitle(stopName);
            marker.setSnippet(suburb + " (" + stopId + ")");

            // Zoom map into marker
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

            if(distance > 0)
                drawRadiusCircle();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favourite_stop);

        // The application context is used for the colour lookup and the toast, so neither holds
        // this activity.
        context = getApplicationContext();

        liteVersion = getResources().getBoolean(R.bool.is_lite_version);

        Intent intent = getIntent();
        stopName = intent.getStringExtra("stopName");
        stopId = intent.getStringExtra("stopId");
        suburb = intent.getStringExtra("suburb");
        editMode = intent.getBooleanExtra("edit", editMode);
        // Without lat/lon extras the position stays 0,0. Neither the circle nor a proper geofence
        // centre comes from it.
        latitude = intent.getDoubleExtra("lat", latitude);
        longitude = intent.getDoubleExtra("lon", longitude);

        setTitle(stopName);

        nickInput = (EditText) findViewById(R.id.nick);

        if (!TextUtils.isEmpty(nick))
            nickInput.setText(nick);

        nickInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                    hideKeyboard();

                return false;
            }
        });

        // Setup spinner for use when proximity alert is needed
        proximitySpinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<String> adapter;

        // Use imperial or metric as set by the user
        if (getResources().getInteger(R.integer.use_metric) == 1)
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, proximityLabelsMetric);
        else
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, proximityLabelsYards);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        proximitySpinner.setAdapter(adapter);

        // A listener when the user sets proximity alert distance from the spinner
        proximitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A non-zero choice without permission is treated as none, though the spinner
                // still shows it. onRequestPermissionsResult then re-reads or resets the
                // selection.
                int newPosition = position;

                // Without location permission fall back to no proximity alert
                if (position > 0 && !checkLocationPermission())
                    newPosition = 0;

                // Valid only while proximityDistances stays parallel to both label arrays.
                distance = proximityDistances[newPosition];

                // No proximity alert selected so remove existing circle from map
                if (distance == 0)
                    removeRadiusCircle();
                // Draw the radius circle on the map if the user is changing the proximity alert distance
                else
                    drawRadiusCircle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Cancel button, go back without saving anything
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        // OK button, save the nick and/or proximity alert setting
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveStop();
            }
        });

        // Do we have a stop to add?
        if (!TextUtils.isEmpty(stopId)) {

            // Grab list of favourite stops
            String[] projection = new String[] { "_id", "nick", "proximity", "distance", "vibrate", "action","stopid"};
            // Only rows whose res1 column is an empty string are counted or matched.
            String selection = "res1=''";

            Cursor cursor = getContentResolver().query(FavouriteStopProvider.contentUri, projection, selection, null, null);
            int n = 0;
            if(cursor != null && cursor.moveToFirst()) {

                // n is the count of all favourite stops, so the lite limit applies once any stop
                // is saved.
                n = cursor.getCount();

                do {
                    // Index 6 is stopid in the projection; index 3 is distance. The match ignores
                    // case.
                    if (stopId.equalsIgnoreCase(cursor.getString(6))) {

                        String name = cursor.getString(1);
                        distance = cursor.getInt(3);

                        if (!TextUtils.isEmpty(name)) {
                            nickInput.setText(name);
                        }

                        // Enable the spinners proximity alert (first entry if the distance is unknown)
                        if (distance > 0) {

                            // A saved distance missing from the table selects position 0.
                            int selected = 0;
                            for (int j = 0; j < proximityDistances.length; j++) {
                                if (distance == proximityDistances[j]) {
                                    selected = j;
                                    break;
                                }
                            }
                            proximitySpinner.setSelection(selected);
                        }
                        break;
                    }
                } while (cursor.moveToNext());
            }
            if(cursor != null)
                cursor.close();

            // Adding a new stop, otherwise just editing
            if (!editMode) {

                // Lite version with favourites already saved: check for the unlimited upgrade
                if (n > 0 && liteVersion) {

                    SharedPreferences settings = getSharedPreferences("nornevikPrefs", 0);
                    boolean unlimitedStops = settings.getBoolean("sku_unlimited_favourite_stops", false);

                    // No? We must upgrade in order to add more
                    if (!unlimitedStops) {

                        try {
                            Intent upgradeIntent = new Intent(this, UpgradeDialogActivity.class);
                            upgradeIntent.putExtra("feature", "sku_unlimited_favourite_stops");
                            startActivity(upgradeIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }

                        // Unlike the route screen, onCreate carries on after finish(), so the map
                        // and API client are still set up.
                        finish();
                    }
                }
            }
        }

        // Setup the Google map on the UI thread
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Build a Google API client
        if (apiClient == null) {
            // enableAutoManage ties the client's connection to this activity's lifecycle. No
            // failure listener is given.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, null)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        hideKeyboard();

        if(toast != null)
            toast.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // User has either granted or denied location permission
        switch (requestCode) {
            // Must equal the request code passed in checkLocationPermission.
            case 11111:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Show radius circle whilst permission has been granted
                    distance = proximityDistances[proximitySpinner.getSelectedItemPosition()];
                    drawRadiusCircle();
                }

                // Permission denied
                else {

                    proximitySpinner.setSelection(0);
                    // Kept in a field so onPause can cancel it.
                    toast = Toast.makeText(context, getString(R.string.requires_location_permission), Toast.LENGTH_LONG);
                    toast.show();
                }
            default:
                break;
        }
    }

    @Override
    protected void onStart() {

        apiClient.connect();

        super.onStart();
    }

    @Override
    protected void onStop() {

        apiClient.disconnect();

        super.onStop();
    }
}
