/*
 * Lists favourite stops from FavouriteStopProvider through a CursorLoader that onResume starts or
 * restarts. Each finished load swaps the adapter cursor, shows or hides the empty label and sends
 * the stop ids to TransitService through a Messenger bound in onStart and unbound in onStop; a
 * request made before the connection exists waits in pendingMessage. The service's reply arrives
 * on FavouritesHandler and becomes a MatrixCursor kept in the cursor field, which item clicks
 * search to open StopNextTripsActivity. When the "favouriteSync" preference equals 4, that reply
 * is also compared with the adapter rows to delete or rename stored favourites on background
 * threads.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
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
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.service.GeofenceRemoveService;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.util.Stop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StopsFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private LayoutInflater layoutInflater;

    /**
     * Kept in a field so onPause can cancel the "favourites updated" notice shown by
     * syncFavouriteStops.
     */
    private Toast toast = null;
    /**
     * Holds the MatrixCursor built from TransitService's reply (columns listed at
     * buildCursorFromStops), not the loader's cursor; item clicks read the stop details from it.
     */
    private Cursor cursor = null;
    private SharedPreferences prefs;

    /**
     * Loader id that onCreateLoader, onLoadFinished and onLoaderReset compare against to recognise
     * their loader; onResume starts no loader when it is -1.
     */
    private int loaderId = 1;
    /**
     * Null until the first onResume, so that resume calls initLoader and later resumes call
     * restartLoader, which queries the provider again.
     */
    private Loader<Cursor> loader = null;
    private FavouritesAdapter adapter;
    private View rootView;
    /**
     * Set as replyTo on every trip request, so TransitService's answers are delivered to
     * FavouritesHandler and from there to handleServiceMessage.
     */
    private final Messenger replyMessenger = new Messenger(new FavouritesHandler(this));

    /**
     * Static with a weak reference, so a queued reply does not keep the fragment reachable;
     * replies that arrive after the fragment has been collected are dropped.
     */
    private static class FavouritesHandler extends Handler {
        private final WeakReference<StopsFragment> fragmentRef;

        FavouritesHandler(StopsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StopsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleServiceMessage(msg);
            }
        }
    }

    /**
     * Set from bindService's return value in onStart and from the connection callbacks; onStop
     * unbinds only while it is true.
     */
    private boolean isServiceBound = false;
    private Messenger serviceMessenger = null;
    /**
     * Trip request made while no service messenger existed; only one is kept, so a newer request
     * replaces an older one, and onServiceConnected sends and clears it.
     */
    private Message pendingMessage = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            isServiceBound = true;
            if (pendingMessage != null) {
                try {
                    serviceMessenger.send(pendingMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                pendingMessage = null;
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the messenger makes sendTripRequest park requests in pendingMessage until a
            // new connection arrives.
            serviceMessenger = null;
            isServiceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only for the "favouriteSync" value checked in setFavouriteCursor.
        prefs = getActivity().getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;

        // Inflated without a parent, so layout params declared on the XML root are not applied.
        rootView = inflater.inflate(R.layout.fragment_stop_favourites, null);

        ListView listView = (ListView) rootView.findViewById(R.id.stop_favourites);

        // Starts with no cursor; onFavouritesLoaded supplies one each time the loader finishes.
        adapter = new FavouritesAdapter(getActivity(), null, 0);

        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterView, View view, int listIndex, long id) {
                Cursor adapterCursor = adapter.getCursor();
                // The tapped adapter row gives the stop id from column 3, then the service cursor
                // is scanned from its first row for a row whose column 4 holds the same id, and
                // that row supplies the extras. Example: tapping a favourite with id "200" opens
                // the activity only if the service reply contained stop "200"; before any reply
                // arrives, or with no match, the click does nothing.
                if (cursor != null && cursor.moveToFirst() &&
                        listIndex >= 0 &&
                        adapterCursor != null && adapterCursor.moveToPosition(listIndex)) {
                    String stopId = adapterCursor.getString(3);
                    do {
                        if (stopId != null && stopId.equals(cursor.getString(4))) {
                            try {
                                Intent intent = new Intent(getActivity(), StopNextTripsActivity.class);
                                intent.putExtra("stopId", cursor.getString(4));
                                intent.putExtra("stopName", cursor.getString(3));
                                intent.putExtra("suburb", cursor.getString(5));
                                // stopRoutes carries the number of routes (column 6 of the service
                                // cursor), not the routes themselves.
                                intent.putExtra("stopRoutes", cursor.getInt(6));
                                intent.putExtra("lat", cursor.getDouble(7));
                                intent.putExtra("lon", cursor.getDouble(8));
                                startActivity(intent);
                            } catch (ActivityNotFoundException activityNotFoundException) {
                                //Ignore
                            }
                            // Ends the scan at the first matching row, so duplicate ids in the
                            // reply open only the first one.
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }
        });


        // Each list row fades in over 50 ms while sliding down from one own height above its place
        // over 100 ms; the 0.5 delay starts each row half the set's duration after the previous
        // row.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == loaderId) {
            // The projection order fixes the indexes bindView and syncFavouriteStops read: 1 nick,
            // 2 name, 3 stopid, 4 suburb, 5 hash, 6 lat, 7 lon.
            String[] projection = new String[]{"_id", "nick", "name", "stopid", "suburb", "hash", "lat", "lon"};
            // Selects rows whose res1 is empty and sorts nicknamed stops first (the CASE gives
            // them 1), ordered case-insensitively by nick, then stops without a nick ordered by
            // name; any id other than loaderId gets a null loader.
            cursorLoader = new CursorLoader(getActivity(), FavouriteStopProvider.contentUri, projection, "res1=''", null,
                    " CASE WHEN nick='' THEN 2 ELSE 1 END, nick COLLATE NOCASE,name");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use raw types, so the data is cast to Cursor before being handled.
        onFavouritesLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader != null && loader.getId() == loaderId) {
            // Detaches the cursor the loader is releasing so the list stops reading from it.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a loaderId of -1 no query is made and the list keeps whatever cursor it has.
        if (loaderId != -1) {
            if (loader == null) {
                loader = getLoaderManager().initLoader(loaderId, null, this);
            } else {
                loader = getLoaderManager().restartLoader(loaderId, null, this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates TransitService if it is not running; the return value only says
        // the bind was accepted, and serviceMessenger stays null until onServiceConnected runs.
        isServiceBound = getActivity().bindService(new Intent(getActivity(), TransitService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isServiceBound) {
            // Clearing the messenger here means requests made after the next onStart wait for that
            // new connection.
            getActivity().unbindService(serviceConnection);
            isServiceBound = false;
            serviceMessenger = null;
        }
    }

    /**
     * Binds rows of the loader cursor using the fragment's inflater, so it depends on onCreateView
     * having run first.
     */
    private class FavouritesAdapter extends CursorAdapter {

        FavouritesAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return layoutInflater.inflate(R.layout.list_item_favourite_stop, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
                final String nick = cursor.getString(1);
                final String name = cursor.getString(2);
                final String suburb = cursor.getString(4);
                final String stopId = cursor.getString(3);
                final String hash = cursor.getString(5);
                final double lat = cursor.getDouble(6);
                final double lon = cursor.getDouble(7);

                // Example: suburb "Centre" and stop id "200" give "Centre (200)".
                final String details = suburb + " (" + stopId + ")";

                // A row with a nickname shows it above the stop name; without one only the name
                // view is shown. Each branch sets all three visibilities because recycled row
                // views keep the previous row's state.
                if (TextUtils.isEmpty(nick)) {
                    ((TextView) view.findViewById(R.id.name)).setText(name);
                    view.findViewById(R.id.nick).setVisibility(View.GONE);
                    view.findViewById(R.id.name_with_nick).setVisibility(View.GONE);
                    view.findViewById(R.id.name).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view.findViewById(R.id.nick)).setText(nick);
                    ((TextView) view.findViewById(R.id.name_with_nick)).setText(name);

                    view.findViewById(R.id.name).setVisibility(View.GONE);
                    view.findViewById(R.id.nick).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.name_with_nick).setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(details)) {
                    view.findViewById(R.id.details).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.details)).setText(details);
                    view.findViewById(R.id.details).setVisibility(View.VISIBLE);
                }

                // The listener is replaced on every bind and captures this row's values, so a
                // recycled view opens the menu for the stop it now shows.
                view.findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFavouriteMenu(view, stopId, name, suburb, hash, lat, lon);
                    }
                });
            }
        }
    }

    /**
     * Edit opens AddFavouriteStopActivity in edit mode with the stop's values; delete removes
     * every provider row with this stop id on a new thread, then asks GeofenceRemoveService to
     * drop the geofence keyed by the stop's hash.
     */
    private void showFavouriteMenu(View view, final String stopId, final String stopName, final String suburb, final String hash, final double lat, final double lon) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.list_item_favourite_stop_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.item_edit) {
                    Intent intent = new Intent(getActivity(), AddFavouriteStopActivity.class);
                    intent.putExtra("stopId", stopId);
                    intent.putExtra("stopName", stopName);
                    intent.putExtra("suburb", suburb);
                    intent.putExtra("edit", true);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lon);
                    startActivity(intent);
                } else if (itemId == R.id.item_delete) {
                    (new Thread(new Runnable() {
                        public void run() {
                            // Checked on the worker thread because the fragment may have been
                            // detached after the menu click; in that case nothing is deleted.
                            if (getActivity() != null && isAdded()) {
                                try {
                                    // sqlEscapeString quotes the id so it is matched as a literal
                                    // in the where clause.
                                    getActivity().getContentResolver().delete(FavouriteStopProvider.contentUri, "stopid=" + DatabaseUtils.sqlEscapeString(stopId), null);
                                    removeGeofence(hash);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })).start();
                }
                // Reports the click as handled for every item, including ids matching neither
                // branch.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Hands the single geofence id to GeofenceRemoveService as a one-element "ids" list; a failure
     * to start the service is printed and otherwise ignored.
     */
    private void removeGeofence(String hash) {
        Intent intent = new Intent(getActivity(), GeofenceRemoveService.class);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(hash);
        intent.putStringArrayListExtra("ids", ids);
        try {
            getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a what=12 request flagged topLevelRequest with the stop ids; replies come back
     * through replyMessenger. Without a connected service the message is parked in pendingMessage,
     * replacing any earlier parked one.
     */
    private void sendTripRequest(String[] stopIds) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = 12;

        Bundle b = new Bundle();
        b.putBoolean("topLevelRequest", true);
        b.putStringArray("stopIds", stopIds);
        msg.setData(b);

        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            pendingMessage = msg;
        }
    }

    /**
     * Turns the Stop array in msg.obj into a MatrixCursor with numbered columns: 0 row counter, 1
     * id, 2 reverseId, 3 name, 4 stopId, 5 suburb, 6 route count, 7 lat, 8 lon, 9 isStation, 10
     * reference count (0 unless isStation is 1). Null entries are skipped without using a counter
     * value, so _id stays consecutive.
     */
    private void buildCursorFromStops(Message msg) {
        String[] columns = new String[]{"_id", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        MatrixCursor stopCursor = new MatrixCursor(columns);
        int counter = 0;
        // The cast requires the reply to carry a Stop array; any other payload type throws
        // ClassCastException.
        Stop[] stops = (Stop[]) msg.obj;
        if (stops != null) {
            for (Stop stop : stops) {
                if (stop != null) {
                    Object[] values = new Object[]{counter, stop.id, stop.reverseId, new String(stop.name), new String(stop.stopId),
                            new String(stop.suburb), (stop.routes != null) ? stop.routes.length : 0, stop.lat, stop.lon, stop.isStation, (stop.isStation == 1) ? stop.references.length : 0};
                    stopCursor.addRow(values);
                    counter++;
                }
            }
        }
        setFavouriteCursor(stopCursor);
    }

    /**
     * Collects column 3 (stopid) from every loader row into an array indexed by cursor position
     * and requests trips for all of them; a null or empty cursor sends nothing. Example: three
     * favourites give a three-element array in the loader's sort order.
     */
    private void requestTripsForCursor(Cursor cursor) {
        String[] favouriteStopIds;
        if (cursor != null && cursor.moveToFirst()) {
            favouriteStopIds = new String[cursor.getCount()];
            do {
                favouriteStopIds[cursor.getPosition()] = cursor.getString(3);
            } while (cursor.moveToNext());
            sendTripRequest(favouriteStopIds);
        }
    }

    /**
     * Keeps the service cursor for item clicks and runs the sync only when the stored
     * "favouriteSync" value is exactly 4; any other value, including the default 0, leaves stored
     * favourites untouched.
     */
    public void setFavouriteCursor(Cursor cursor) {
        this.cursor = cursor;

        if (cursor != null && prefs.getInt("favouriteSync", 0) == 4) {
            syncFavouriteStops(cursor);
        }
    }

    /**
     * Only what=12 replies with a non-null payload are handled; every other message is ignored.
     */
    public void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 12:
                if (msg.obj != null) {
                    buildCursorFromStops(msg);
                }
                break;
        }
    }

    /**
     * Every load, including reloads started by onResume, sends a new trip request, so the service
     * cursor is rebuilt after each provider query.
     */
    public void onFavouritesLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (loader != null && loader.getId() == loaderId) {
            adapter.swapCursor(cursor);
            if (cursor == null || cursor.getCount() == 0) {
                TextView label = (TextView) rootView.findViewById(R.id.no_stop_favourites);
                label.setText(getString(R.string.no_favourite_stops_yet));
                label.setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.no_stop_favourites).setVisibility(View.GONE);
            }
            requestTripsForCursor(cursor);
        }
    }

    /**
     * For each stored favourite (old cursor) the service reply (new cursor) is scanned for the
     * same stop id. A match whose name or suburb differs is queued for rename, keyed by stop id so
     * repeats collapse; no match queues a deletion with its geofence hash. Example: stored
     * "200"/"Main St" against reply "200"/"Main Street" schedules a name update to "Main Street",
     * while a stored "300" absent from the reply is deleted.
     */
    public void syncFavouriteStops(Cursor newCursor) {
        boolean requiresRefresh = false;

        HashMap<String, String> deletedStops = new HashMap<>();
        HashMap<String, String[]> renamedStops = new HashMap<>();

        if (adapter != null) {
            Cursor oldCursor = adapter.getCursor();

            // Old cursor columns: 2 name, 3 stopid, 4 suburb, 5 hash
            // New cursor columns: 3 name, 4 stopid, 5 suburb

            if (newCursor != null && newCursor.moveToFirst() && oldCursor != null && oldCursor.moveToFirst()) {
                do {
                    // Each old row restarts the inner scan at the first reply row, so every stored
                    // favourite is compared with the whole reply.
                    newCursor.moveToFirst();
                    boolean foundOldCursorInNewCursor = false;
                    do {
                        // Comparison ignores case, so ids differing only in letter case count as
                        // the same stop.
                        if (newCursor.getString(4).equalsIgnoreCase(oldCursor.getString(3))) {
                            foundOldCursorInNewCursor = true;

                            if (!newCursor.getString(3).equalsIgnoreCase(oldCursor.getString(2)) || !newCursor.getString(5).equalsIgnoreCase(oldCursor.getString(4))) {
                                // The value holds stop id, name and suburb for the update thread.
                                renamedStops.put(newCursor.getString(4), new String[]{newCursor.getString(4), newCursor.getString(3), newCursor.getString(5)});
                            }
                            // Ends the inner scan at the first reply row with this id, so later
                            // duplicates in the reply are not compared.
                            break;
                        }
                    } while (newCursor.moveToNext());
                    if (!foundOldCursorInNewCursor) {
                        deletedStops.put(oldCursor.getString(3), oldCursor.getString(5));
                    }
                } while (oldCursor.moveToNext());
            }
            if (!deletedStops.isEmpty()) {
                requiresRefresh = true;
                // The iterator is created here and consumed on the worker thread; deletedStops is
                // not touched again on this thread after the thread starts.
                final Iterator iterator = deletedStops.entrySet().iterator();
                (new Thread(new Runnable() {
                    public void run() {
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> stop = (Map.Entry) iterator.next();
                            final String stopId = stop.getKey();
                            final String hash = stop.getValue();
                            // Re-checked for each stop, so stops reached after the fragment is
                            // detached are skipped rather than deleted.
                            if (getActivity() != null && isAdded()) {
                                try {
                                    getActivity().getContentResolver().delete(FavouriteStopProvider.contentUri, "stopid=" + DatabaseUtils.sqlEscapeString(stopId), null);
                                    removeGeofence(hash);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })).start();
            }
            if (!renamedStops.isEmpty()) {
                requiresRefresh = true;
                // Each value is stop id, name and suburb from the reply; only name and suburb are
                // written, to rows matched by stop id.
                final Iterator iterator = renamedStops.values().iterator();
                (new Thread(new Runnable() {
                    public void run() {
                        while (iterator.hasNext()) {
                            String[] stop = (String[]) iterator.next();
                            String stopId = stop[0];
                            String stopName = stop[1];
                            String stopSuburb = stop[2];
                            ContentValues values = new ContentValues();
                            values.put("name", stopName);
                            values.put("suburb", stopSuburb);
                            if (getActivity() != null && isAdded()) {
                                try {
                                    getActivity().getContentResolver().update(FavouriteStopProvider.contentUri, values, "stopid=" + DatabaseUtils.sqlEscapeString(stopId), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })).start();
            }
            // The toast is shown as soon as the work is started, before the background threads
            // finish.
            if (requiresRefresh) {
                toast = Toast.makeText(getContext(), getString(R.string.favourites_updated), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
