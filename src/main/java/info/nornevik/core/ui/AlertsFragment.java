/*
 * Shows a one-line bar that sums up the service alerts for the stop, route or trip in the host
 * activity's intent, and opens AlertDialogActivity with the same filter strings when the bar is
 * tapped. For a stop, onResume seeds stopIds and sends the bound TransitService code 18. The reply
 * appends more stop ids and sends code 24, and that reply fills routeIds and starts the loader.
 * For a route, or when neither is given, the loader starts right away. Replies come through
 * replyMessenger into dispatchMessage, and a request made before binding completes is held and
 * sent on connect.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.nornevik.core.R;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.util.Stop;

import java.lang.ref.WeakReference;

/**
 * Display service alerts
 */

public class AlertsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private LinearLayout alertBar;
    private TextView alertHeader;
    private Loader<Cursor> alertLoader = null;
    private boolean alertsHidden;
    private ServiceConnection serviceConnection;
    /**
     * Replies from the service reach dispatchMessage through FragmentMessageHandler.
     */
    private final Messenger replyMessenger = new Messenger(new FragmentMessageHandler(this));
    private Messenger serviceMessenger = null;
    private boolean serviceBound;
    private int loaderId = 1;
    /**
     * routeIds and stopIds hold comma-joined, SQL-quoted lists ready for an IN clause; routeId and
     * stopId are the single raw values from the intent.
     */
    private String routeIds = null;
    private String stopIds = null;
    private String routeId = null;
    private String stopId = null;
    private String tripIdentifier = null;
    /**
     * Holds at most one request made while unconnected; a later one replaces it, and
     * onServiceConnected sends whichever is held.
     */
    private Message pendingMessage = null;
    /**
     * From the intent extra "id", sent as arg1 of the code 18 request; 0 when the extra is absent.
     */
    private int parentId = 0;

    /**
     * Holds the fragment weakly, so a reply that arrives after the fragment is collected is
     * dropped instead of keeping it alive.
     */
    private static class FragmentMessageHandler extends Handler {
        private final WeakReference<AlertsFragment> fragmentRef;

        FragmentMessageHandler(AlertsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AlertsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    public AlertsFragment() {
        alertsHidden = false;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                // The held request is cleared even if sending throws, so it is never retried.
                if (pendingMessage != null) {
                    try {
                        serviceMessenger.send(pendingMessage);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                    pendingMessage = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceMessenger = null;
                serviceBound = false;
            }
        };
    }

    /**
     * The first call creates the loader and later calls restart it, so onCreateLoader rebuilds the
     * selection from the current id lists. Nothing happens while the fragment is detached, and
     * alertLoader stays null until a call succeeds.
     */
    private void loadAlerts() {
        if (alertLoader == null) {
            if (isAdded()) {
                alertLoader = getLoaderManager().initLoader(loaderId, null, this);
            }
        } else if (isAdded()) {
            alertLoader = getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    /**
     * Appends each non-empty id from column 8, quoted: stopIds "'S1'" with rows S2 and an empty id
     * becomes "'S1','S2'".
     */
    private void collectStopIds(Cursor c) {
        if (c != null && c.moveToFirst()) {
            do {
                String stopId = c.getString(8);
                if (stopId != null && stopId.length() > 0) {
                    stopIds += "," + DatabaseUtils.sqlEscapeString(stopId);
                }
            } while(c.moveToNext());
        }
    }

    private void checkStopReferences(Stop stop) {
        if (stop != null && stop.references != null && stop.references.length == 1) {
            // no action taken
        }
    }

    /**
     * Rebuilds routeIds from scratch: {"5", "7"} gives "'5','7'". A null or empty array leaves the
     * previous value in place.
     */
    private void setRouteIds(String[] ids) {
        if (ids != null && ids.length > 0) {
            routeIds = "";
            for (int i = 0; i < ids.length; i++) {
                if (TextUtils.isEmpty(routeIds)) {
                    routeIds = DatabaseUtils.sqlEscapeString(String.valueOf(ids[i]));
                } else {
                    routeIds += "," + DatabaseUtils.sqlEscapeString(String.valueOf(ids[i]));
                }
            }
        }
    }

    /**
     * A null cursor changes nothing. No rows hide the bar; otherwise, unless dismissed, one row
     * shows its header (column 1) and several show the generic title.
     */
    private void updateAlertBar(Cursor c) {
        if (c != null) {
            int count = c.getCount();
            if (count == 0) {
                alertBar.setVisibility(View.GONE);
            } else if (!alertsHidden && c.moveToFirst()) {
                alertBar.setVisibility(View.VISIBLE);
                if (count == 1) {
                    alertHeader.setText(c.getString(1));
                } else if (count > 1) {
                    alertHeader.setText(getString(R.string.service_alert));
                }
            } else {
                alertBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends code 18 with parentId and limit as arg1 and arg2; the reply's cursor supplies the
     * extra stop ids.
     */
    public void requestChildStops(int parentId, int limit) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = 18;
        msg.arg1 = parentId;
        msg.arg2 = limit;
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            pendingMessage = msg;
        }
    }

    /**
     * The 18 reply always moves on to the route request, even without a cursor, and the cursor is
     * closed here once its ids are read. Only a 24 reply with a non-null array reloads alerts.
     */
    public void dispatchMessage(Message message) {
        switch (message.what) {
            case 10: {
                if (message.obj != null) {
                    Stop stop = (Stop) message.obj;
                    if (stop != null) {
                        checkStopReferences(stop);
                    }
                }
                break;
            }
            case 18: {
                if (message.obj != null) {
                    Cursor c = (Cursor) message.obj;
                    collectStopIds(c);
                    c.close();
                }
                requestStopRouteIds(stopId);
                break;
            }
            case 24: {
                if (message.obj != null) {
                    setRouteIds((String[])message.obj);
                    loadAlerts();
                }
                break;
            }
        }
    }

    public void onAlertCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (loader != null && loader.getId() == loaderId) {
            updateAlertBar(cursor);
        }
    }

    /**
     * Sends code 24 with the stop id in the data bundle under "stopId"; the reply's obj is read as
     * a String[] of route ids.
     */
    public void requestStopRouteIds(String stopId) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = 24;
        Bundle bundle = new Bundle();
        bundle.putString("stopId", stopId);
        msg.setData(bundle);
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            pendingMessage = msg;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            alertsHidden = savedInstanceState.getBoolean("hideAlerts", false);
        }
        Intent i = getActivity().getIntent();
        parentId = i.getIntExtra("id", 0);
        stopId = i.getStringExtra("stopId");
        routeId = i.getStringExtra("routeId");
        tripIdentifier = i.getStringExtra("tripIdentifier");
        // Removes every "_r", so "12_r" becomes "12" before it is quoted into routeIds.
        if (!TextUtils.isEmpty(routeId)) {
            routeId = routeId.replaceAll("_r", "");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Builds the same selection as AlertDialogActivity from the same three strings, which are
        // passed to it on tap; branch order and the time clause work the same way.
        if (id == loaderId) {
            String[] projection = {"_id", "header", "description", "url", "start", "end"};
            long current = System.currentTimeMillis()/1000;
            String dateClause = "((start=0 AND end=0) OR (start <= " + current + " AND end >= " + current + "))";
            String select = null;
            if (!TextUtils.isEmpty(stopIds) && !TextUtils.isEmpty(routeIds) && !TextUtils.isEmpty(tripIdentifier)) {
                select = "((stop_id IN (" + stopIds + ") OR route_id IN (" + routeIds + ") OR trip_id =" + DatabaseUtils.sqlEscapeString(tripIdentifier) + " OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(stopIds) && !TextUtils.isEmpty(tripIdentifier)) {
                select = "((stop_id IN (" + stopIds + ")  OR trip_id = " + DatabaseUtils.sqlEscapeString(tripIdentifier) + " OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(stopIds) && !TextUtils.isEmpty(routeIds)) {
                select = "((stop_id IN (" + stopIds + ") OR route_id IN (" + routeIds + ")  OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(routeIds) && !TextUtils.isEmpty(tripIdentifier)) {
                select = "((route_id IN (" + routeIds + ") OR trip_id=" + DatabaseUtils.sqlEscapeString(tripIdentifier) + " OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(stopIds)) {
                select = "((stop_id IN (" + stopIds + ") OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(routeIds)) {
                select = "((route_id IN (" + routeIds + ") OR global=1) AND " + dateClause + ")";
            } else if (!TextUtils.isEmpty(tripIdentifier)) {
                select = "((trip_id = " + DatabaseUtils.sqlEscapeString(tripIdentifier) + " OR global=1) AND " + dateClause + ")";
            } else {
                select = "global=1 AND " + dateClause;
            }
            loader = new CursorLoader(getContext(), ServiceAlertProvider.contentUri, projection, select, null, null);
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params come from the container.
        View v = inflater.inflate(R.layout.fragment_alerts, null);
        if(savedInstanceState != null) {
            alertsHidden = savedInstanceState.getBoolean("hideAlerts", false);
        }
        // The dismiss listener captures this local copy; it is the same view as the field.
        final LinearLayout alertBar = (LinearLayout)v.findViewById(R.id.alert_bar);
        this.alertBar = (LinearLayout)v.findViewById(R.id.alert_bar);
        // Stays hidden until a load reports at least one active alert.
        this.alertBar.setVisibility(View.GONE);
        this.alertBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), AlertDialogActivity.class);
                    intent.putExtra("stopIds", stopIds);
                    intent.putExtra("routeIds", routeIds);
                    intent.putExtra("tripIdentifier", tripIdentifier);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
        alertHeader = (TextView)v.findViewById(R.id.alert_header);
        // Once dismissed, the button gets no listener, and the hidden flag survives recreation
        // through onSaveInstanceState.
        if (alertsHidden) {
            alertBar.setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertBar.setVisibility(View.GONE);
                    alertsHidden = true;
                }
            });
        }
        return v;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onAlertCursorLoaded(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader != null && loader.getId() == loaderId) {
            // The cursor is going away, so the bar is hidden instead of keeping stale text.
            alertBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stop id wins: stopIds is reset to the single quoted stop on each resume and extended
        // by the code 18 reply before any load. With no stop or route, only trip and global alerts
        // are selected.
        if (!TextUtils.isEmpty(stopId)) {
            stopIds = DatabaseUtils.sqlEscapeString(stopId);
            requestChildStops(parentId, 100);
        } else if (!TextUtils.isEmpty(routeId)) {
            routeIds = DatabaseUtils.sqlEscapeString(routeId);
            loadAlerts();
        } else {
            loadAlerts();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hideAlerts", alertsHidden);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(getActivity(), TransitService.class);
        // Bound on every start; replies and the held request depend on the connection made here.
        serviceBound = getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // serviceBound is set by a successful bindService.
        if (serviceBound) {
            // Clearing serviceMessenger makes later requests wait in pendingMessage until the next
            // connection.
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
            serviceMessenger = null;
        }
    }
}
