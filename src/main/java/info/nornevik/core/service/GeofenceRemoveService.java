/*
 * Removes geofences by request id. onHandleIntent reads the "ids" string list extra and, when that
 * list is non-empty, removeGeofences connects a GoogleApiClient synchronously and asks the
 * geofencing API to drop those ids.
 */
package info.nornevik.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GeofenceRemoveService extends IntentService {

    public GeofenceRemoveService() {
        super("GeofenceRemoveService");
    }

    public GeofenceRemoveService(String name) {
        super(name);
    }

    private void removeGeofences(ArrayList<String> removeList) {

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .build();

        // Blocks the worker thread for up to 120 seconds. Removal is requested only on a
        // successful connection, and disconnect runs whenever the client ended up connected.
        ConnectionResult result = googleApiClient.blockingConnect(120, TimeUnit.SECONDS);
        if (googleApiClient.isConnected()) {
            if (result.isSuccess()) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, removeList);
            }
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The ids must match the request ids given when the fences were added, which
            // GeofenceAddService sets to stop hashes.
            ArrayList<String> removeList = intent.getStringArrayListExtra("ids");
            if (removeList != null && removeList.size() > 0) {
                removeGeofences(removeList);
            }
        }
    }
}
