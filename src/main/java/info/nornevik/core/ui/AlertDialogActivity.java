/*
 * Shows the service alerts that match a set of stops, routes and a trip as a list, and opens an
 * alert's link when its row is tapped. onCreate reads the three filters from intent extras and
 * then starts the loader. onCreateLoader turns the filters into a selection on the alert provider
 * and adds a clause that keeps only alerts active now or with no time window. onLoadFinished hands
 * the cursor to the adapter, which binds header and description per row, and a loader reset
 * detaches it. A tap reads the row's url through the adapter's current cursor.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.provider.ServiceAlertProvider;

/**
 * A dialog for service alerts
 */

public class AlertDialogActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Loader id; it only needs to match the id checked in onCreateLoader, swapAlertCursor and
     * onLoaderReset.
     */
    private int loaderId = R.layout.activity_alert_dialog;
    private AlertCursorAdapter adapter;
    private LayoutInflater inflater;
    private ListView alertList;
    /**
     * stopIds and routeIds are pasted as-is into SQL IN lists, so the sender passes them already
     * quoted and comma-joined; tripIdentifier is a raw value escaped when the query is built.
     */
    private String stopIds = null;
    private String routeIds = null;
    private String tripIdentifier = null;

    /**
     * Column indices follow the projection in onCreateLoader: 1 is header, 2 description, 3 url.
     */
    private class AlertCursorAdapter extends CursorAdapter {

        public AlertCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        /**
         * Returns an empty string when no cursor is attached yet or the position is past the end,
         * which the click handler treats as having no link.
         */
        public String getAlertUrl(int position) {
            Cursor cursor = this.getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                return cursor.getString(3);
            } else {
                return "";
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView)view.findViewById(R.id.alert_header)).setText(cursor.getString(1));
            ((TextView)view.findViewById(R.id.alert_description)).setText(cursor.getString(2));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_alert, parent, false);
        }
    }

    private void showNoInfoToast() {
        Toast.makeText(this, getString(R.string.no_more_info_for_alert), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void handleServiceMessage(Message message) {
        // do nothing
    }

    @Override
    protected void onServiceReady() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        inflater = getLayoutInflater();
        setTitle(getString(R.string.service_alert));
        alertList = (ListView)findViewById(R.id.alert_list);
        // Starts with no cursor; rows appear once onLoadFinished swaps in the query result.
        adapter = new AlertCursorAdapter(this, null, 0);
        alertList.setAdapter(adapter);
        Intent i = getIntent();
        stopIds = i.getStringExtra("stopIds");
        routeIds = i.getStringExtra("routeIds");
        tripIdentifier = i.getStringExtra("tripIdentifier");
        // The extras are read before this call because initLoader can run onCreateLoader at once,
        // and the selection is built from those fields.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        alertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String alertUrl = adapter.getAlertUrl(position);
                // An empty url and a url no app can open both end in the same toast.
                if (alertUrl != null && alertUrl.length() > 0) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(alertUrl));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        showNoInfoToast();
                    }
                } else {
                    showNoInfoToast();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == loaderId) {
            String[] projection = {"_id", "header", "description", "url", "start", "end"};
            // Times are compared in seconds: 5,000,250 ms becomes 5000, so an alert with start
            // 4000 and end 6000 matches and one starting at 5001 does not; rows with start and end
            // both 0 match at any time.
            long current = System.currentTimeMillis()/1000;
            String dateClause = "((start=0 AND end=0) OR (start <= " + current + " AND end >= " + current + "))";
            String select = null;
            // Branches go from most filters to fewest; each present filter adds an OR term,
            // global=1 rows are always included, and the time clause is ANDed on. Example: stopIds
            // "'A','B'" and trip "T1" with no routeIds take the second branch and give stop_id IN
            // ('A','B') OR trip_id = 'T1' OR global=1.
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
                select = "((trip_id = " + DatabaseUtils.sqlEscapeString(tripIdentifier) + " OR global =1) AND " + dateClause + ")";
            } else {
                select = "global=1 AND " + dateClause;
            }
            loader = new CursorLoader(this, ServiceAlertProvider.contentUri, projection, select, null, null);
        }
        return loader;
    }

    /**
     * swapCursor does not close the old cursor, which stays with the loader that owns it.
     */
    public void swapAlertCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader != null && loader.getId() == loaderId) {
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapAlertCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader is about to release its cursor, so the adapter drops it first.
        if (loader != null && loader.getId() == loaderId) {
            adapter.swapCursor(null);
        }
    }
}
