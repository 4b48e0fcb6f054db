/*
 * Handles the geofence transition intents delivered through the PendingIntent that
 * GeofenceAddService registers. For enter or exit events, it collects the triggering fences'
 * request ids and queries FavouriteStopProvider for the matching stops. On enter, it starts
 * StopNextTripsService with each stop's details. On exit, it broadcasts a delete action and
 * cancels that stop's notification. Events with an error or another transition type are ignored.
 */
package info.nornevik.core.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ReceiveTransitionsIntentService extends IntentService {

    public ReceiveTransitionsIntentService() {
        super("RecTransitionsIntSvc");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // First check for errors
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (!geofencingEvent.hasError()) {

            int transitionType = geofencingEvent.getGeofenceTransition();
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

                // Each request id is a stop hash, as set when the fence was built.
                String[] hashes = new String[triggeredGeofences.size()];
                for (int i=0; i<triggeredGeofences.size(); i++) {
                    hashes[i] = triggeredGeofences.get(i).getRequestId();
                }
                if (hashes.length > 0) {
                    String[] projection = { "_id", "nick", "proximity", "vibrate", "action",
                            "stopid", "name", "suburb", "res3",
                            "lat", "lon" };

                    // Builds a literal IN list. sqlEscapeString quotes each hash and doubles any
                    // inner single quotes, so the hashes a and b give hash IN ('a','b').
                    String selection = "hash IN (";
                    for (int i=0; i<hashes.length; i++) {
                        if (i > 0) {
                            selection += ",";
                        }
                        selection += DatabaseUtils.sqlEscapeString(hashes[i]);
                    }
                    selection += ")";

                    Cursor cur = getContentResolver().query(FavouriteStopProvider.contentUri, projection, selection, null, null);

                    // Every matched row gets the same handling, because one event carries a single
                    // transition type.
                    if (cur != null && cur.moveToFirst()) {
                        do {
                            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                Intent servIntent = new Intent(getApplicationContext(), StopNextTripsService.class);
                                servIntent.putExtra("stopId", cur.getString(5));
                                servIntent.putExtra("nick", cur.getString(1));
                                servIntent.putExtra("stopName", cur.getString(6));
                                servIntent.putExtra("suburb", cur.getString(7));
                                // Coordinates are sent as degrees times one million, still as
                                // doubles, so 59.91 becomes 59910000.0.
                                servIntent.putExtra("lat", cur.getDouble(9) * 1E6);
                                servIntent.putExtra("lon", cur.getDouble(10) * 1E6);
                                startService(servIntent);
                            } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                                // The action string comes from resources, and the stop id goes to
                                // whichever receiver handles that action.
                                Intent deleteIntent = new Intent(getString(R.string.action_notification_delete));
                                deleteIntent.putExtra("stopId", cur.getString(5));
                                sendBroadcast(deleteIntent);

                                // The res3 column supplies the notification id. A value of zero or
                                // less means there is no notification to cancel.
                                int notificationId = cur.getInt(8);
                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                                if (notificationId > 0)
                                    notificationManager.cancel(notificationId);
                            }
                        }
                        while (cur.moveToNext());
                    }
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
    }
}
