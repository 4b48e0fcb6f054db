/*
 * Registers a geofence with Google Play services for each favourite stop that has a positive
 * distance and an empty res1 column. addGeofences connects a GoogleApiClient synchronously, reads
 * the stops from FavouriteStopProvider and builds fences keyed by each stop's hash. It adds them
 * all in one request whose PendingIntent targets ReceiveTransitionsIntentService. Everything runs
 * on the IntentService worker thread, which allows the blocking connect.
 */
package info.nornevik.core.service;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GeofenceAddService extends IntentService {

    public GeofenceAddService() {
        super("GeofenceAddService");
    }

    public GeofenceAddService(String name) {
        super(name);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call instead
     * of creating another, updating any extras in place.
     */
    private PendingIntent createGeofencePendingIntent() {
        Intent intent = new Intent(getApplicationContext(), ReceiveTransitionsIntentService.class);
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest(ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an enter transition at once for any fence the device is
        // already inside when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);

        return builder.build();
    }

    private void addGeofences() {

        // A use_metric value of 0 means stored distances are in yards. Any other value is taken as
        // metres.
        int useMetric = getResources().getInteger(R.integer.use_metric);
        boolean useImperial = (useMetric == 0);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .build();

        // Waits up to 120 seconds. The stops are still read when the connection fails, but the
        // fences are submitted only after a successful connect.
        ConnectionResult result = googleApiClient.blockingConnect(120, TimeUnit.SECONDS);

        ArrayList<Geofence> geofenceList = new ArrayList<>();

        String[] projection = { "_id", "hash", "distance", "lat", "lon", "res1" };
        Cursor cur = getContentResolver().query(FavouriteStopProvider.contentUri, projection, null, null, null);

        if (cur != null) {

            float radius;
            if (cur.moveToFirst()) {
                do {
                    radius = cur.getFloat(2);
                    // A stop gets no fence when its distance is zero or negative or when res1 is
                    // non-empty. An imperial distance of 100 becomes a radius of 91.44 metres.
                    if (radius > 0 && TextUtils.isEmpty(cur.getString(5))) {
                        // Stored distance is in yards when imperial units are used
                        if (useImperial) radius *= 0.9144F;

                        // The request id is the stop hash, which ReceiveTransitionsIntentService
                        // uses to look the stop up again. The fence reports both enter and exit,
                        // allows up to 10 seconds of delivery delay and never expires.
                        geofenceList.add(new Geofence.Builder()
                                .setRequestId(cur.getString(1))
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .setNotificationResponsiveness(10000)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setCircularRegion(cur.getDouble(3), cur.getDouble(4), radius)
                                .build());
                    }
                }
                while (cur.moveToNext());
            }

            cur.close();
        }

        // addGeofences needs fine location permission, hence the check. An empty list sends no
        // request, but the client is still disconnected.
        if (googleApiClient.isConnected() && result.isSuccess()) {
            if (geofenceList.size() > 0
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.GeofencingApi.addGeofences(googleApiClient, buildGeofencingRequest(geofenceList), createGeofencePendingIntent());
            }
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        addGeofences();
    }
}
