// Stand-in for Google Play services' GeofencingApi: keeps the fences added with their PendingIntent and, listening to the platform gps provider, sends that PendingIntent (transition and fence ids as extras) when a fix enters or leaves a fence.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

    /** The fences of the running application; a new application (a new test) starts with none. */
    private Monitor monitor;

    GeofencingApi() {
    }

    /** A fence whose request id is already kept replaces the old one. */
    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Location here = LocationServices.FusedLocationApi.getLastLocation(client);
        monitorFor(client).add(request, pendingIntent, here);
    }

    /**
     * Returns void in this stub, while the real call returns a PendingResult of Status.
     */
    public void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        monitorFor(client).remove(geofenceRequestIds);
    }

    private synchronized Monitor monitorFor(GoogleApiClient client) {
        Context app = client.getContext().getApplicationContext();
        if (monitor == null || monitor.context != app) {
            monitor = new Monitor(app);
        }
        return monitor;
    }

    private static final class Kept {
        final Geofence.Builder.Fence fence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        /** Whether the first fix inside counts as entering (the request's initial trigger). */
        final boolean enterIfInside;
        /** GEOFENCE_TRANSITION_ENTER when inside, _EXIT when outside, 0 before any fix. */
        int state;

        Kept(Geofence.Builder.Fence fence, PendingIntent pendingIntent, boolean enterIfInside) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.enterIfInside = enterIfInside;
            expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }

        /** Moves to the fix and returns the transition the fence reports, or 0. */
        int moveTo(Location location) {
            // Only ENTER and EXIT are reported in this stub; the real API's dwell transition
            // (value 4) is never sent.
            int now = fence.contains(location) ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            int transition = 0;
            if (state == 0) {
                if (now == Geofence.GEOFENCE_TRANSITION_ENTER && enterIfInside) {
                    transition = now;
                }
            } else if (state != now) {
                transition = now;
            }
            state = now;
            return (fence.transitionTypes & transition) != 0 ? transition : 0;
        }
    }

    private static final class Monitor implements android.location.LocationListener {
        final Context context;
        private final LocationManager manager;
        private final List<Kept> kept = new ArrayList<>();
        private boolean listening;

        Monitor(Context context) {
            this.context = context;
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void add(GeofencingRequest request, PendingIntent pendingIntent, Location here) {
            boolean enterIfInside = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
            List<Kept> entered = new ArrayList<>();
            synchronized (this) {
                for (Geofence geofence : request.getGeofences()) {
                    Geofence.Builder.Fence fence = (Geofence.Builder.Fence) geofence;
                    removeId(fence.getRequestId());
                    Kept k = new Kept(fence, pendingIntent, enterIfInside);
                    kept.add(k);
                    if (here != null && k.moveTo(here) == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        entered.add(k);
                    }
                }
                updateListening();
            }
            send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        }

        synchronized void remove(List<String> requestIds) {
            for (String id : requestIds) {
                removeId(id);
            }
            updateListening();
        }

        private void removeId(String requestId) {
            for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
                if (it.next().fence.getRequestId().equals(requestId)) {
                    it.remove();
                }
            }
        }

        private void updateListening() {
            if (!kept.isEmpty() && !listening) {
                // Fences are watched only through platform gps updates on the main looper in this
                // stub, with no minimum time or distance between fixes.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
                listening = true;
            } else if (kept.isEmpty() && listening) {
                manager.removeUpdates(this);
                listening = false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            List<Kept> entered = new ArrayList<>();
            List<Kept> exited = new ArrayList<>();
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                for (Iterator<Kept> it = kept.iterator(); it.hasNext(); ) {
                    Kept k = it.next();
                    if (now >= k.expiresAt) {
                        it.remove();
                        continue;
                    }
                    int transition = k.moveTo(location);
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        entered.add(k);
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        exited.add(k);
                    }
                }
                updateListening();
            }
            send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
            send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        /** One intent per PendingIntent, naming every fence of that transition. */
        private void send(List<Kept> fences, int transition) {
            Map<PendingIntent, ArrayList<String>> ids = new LinkedHashMap<>();
            for (Kept k : fences) {
                if (!ids.containsKey(k.pendingIntent)) {
                    ids.put(k.pendingIntent, new ArrayList<String>());
                }
                ids.get(k.pendingIntent).add(k.fence.getRequestId());
            }
            for (Map.Entry<PendingIntent, ArrayList<String>> e : ids.entrySet()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(EXTRA_TRANSITION, transition);
                fillIn.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, e.getValue());
                try {
                    e.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException ex) {
                    Log.w("GeofencingApi", "pending intent cancelled, fences " + e.getValue() + " not told", ex);
                }
            }
        }
    }
}
