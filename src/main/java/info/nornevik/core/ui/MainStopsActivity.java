/*
 * Shows transit stops either grouped by suburb in an expandable list or as a flat search-result
 * list, with a favourite star on each stop row. Data arrives asynchronously: helper methods post
 * numbered requests through sendMessage, and handleServiceMessage receives the resulting cursors
 * and swaps them into the two adapters. A CursorLoader on the favourite-stop provider fills
 * favouriteHashes so that rows can draw their star state. Suburb groups are requested on every
 * resume; a group's stops are fetched lazily the first time the adapter asks for them and are
 * cached in childCursors by group position. Tapping a stop opens its next-trips screen, and
 * tapping the star either opens the add-favourite screen or deletes the favourite and starts
 * geofence removal.
 */
package info.nornevik.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.service.GeofenceRemoveService;

import java.util.ArrayList;
import java.util.HashMap;

public class MainStopsActivity extends MainBaseActivity
        implements LoaderManager.LoaderCallbacks {
    private ExpandableListView suburbList = null;
    private ListView searchList = null;

    private SuburbStopsAdapter suburbAdapter = null;
    private StopSearchAdapter searchAdapter = null;

    private LayoutInflater inflater = null;
    private TextView emptyView = null;
    /**
     * Child cursors indexed by suburb group position. The array is sized to the group count when a
     * suburb cursor arrives and stays null until then, so child replies arriving before any suburb
     * list are dropped.
     */
    private Cursor[] childCursors = null;
    private FloatingActionButton fab = null;
    /**
     * Maps stop id to its favourite hash (projection columns 2 and 3). A stop row is drawn as a
     * favourite only if its stop id is a key here.
     */
    private HashMap<String, String> favouriteHashes = null;

    private Loader<Cursor> cursorLoader = null;
    //cursor loaders
    private int loaderId = 1;

    /**
     * Set in onCreateOptionsMenu; until then the FAB click does nothing.
     */
    private MenuItem searchMenuItem = null;

    @Override
    protected void onServiceReady() {

    }

    /**
     * Requests one suburb's stops, passing the suburb id and group position along with the suburb
     * name. The case-4 handler takes the childCursors slot from the reply's arg2, so the position
     * sent here must come back there.
     */
    private void loadSuburbStops(int suburbId, int groupPosition, String suburb)
    {
        emptyView.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putString("suburb", suburb);
        sendMessage(4, suburbId, groupPosition, bundle);
    }

    /**
     * Null or empty text sends nothing, so clearing the query leaves the previous results and
     * visibility as they were.
     */
    private void searchStops(String searchString) {
        if (searchString != null && searchString.length() > 0) {
            emptyView.setVisibility(View.GONE);
            Bundle bundle = new Bundle();
            bundle.putString("query", searchString);
            sendMessage(15, bundle);
        }
    }

    /**
     * Hides any "no stops" text and requests the suburb list; the reply is handled under code 3.
     */
    private void loadSuburbs()
    {
        emptyView.setVisibility(View.GONE);
        sendMessage(3);
    }

    /**
     * Wraps the single id in a list under the "ids" extra. Any exception while starting the
     * service is ignored, so it never propagates out of the background thread that calls this.
     */
    private void removeFavouriteStop(String geofenceId)
    {
        Intent geofenceService = new Intent(this, GeofenceRemoveService.class);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(geofenceId);
        geofenceService.putStringArrayListExtra("ids", ids);
        try {
            startService(geofenceService);
        }catch (Exception e)
        {
            //
        }
    }

    /**
     * Rebuilds the map from scratch on each delivery, so favourites removed since the last load
     * drop out; a null cursor (loader reset) leaves it empty. Both adapters are then notified so
     * visible rows rebind with the new star state.
     */
    public void loadFavourites(Cursor cursor)
    {
        favouriteHashes = new HashMap<String, String>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                favouriteHashes.put(cursor.getString(2), cursor.getString(3));
            }while(cursor.moveToNext());
        }

        if (suburbAdapter != null)
            suburbAdapter.notifyDataSetChanged();

        if (searchAdapter != null)
            searchAdapter.notifyDataSetChanged();

    }

    /**
     * Receives cursors for the three request codes sent above. A null obj leaves the adapters'
     * current data as it is.
     */
    @Override
    protected void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 3:
                searchList.setVisibility(View.GONE);
                suburbList.setVisibility(View.VISIBLE);

                if (msg.obj != null) {
                    if (suburbAdapter != null) {
                        Cursor suburbCursor = (Cursor)msg.obj;
                        // The old per-group cursors belong to the previous suburb list, so each
                        // one still open is closed before the array is replaced.
                        if (childCursors != null)
                        {
                            for (int i=0; i < childCursors.length; i++)
                                if (childCursors[i] != null &&
                                        !childCursors[i].isClosed())
                                    childCursors[i].close();
                            childCursors = null;
                        }
                        // Allocated before changeCursor so that any getChildrenCursor call
                        // triggered by the new groups finds an array of matching length. For
                        // example, 12 suburbs give slots 0 to 11, all null, so each group's stops
                        // are requested once, on first expansion.
                        childCursors = new Cursor[suburbCursor.getCount()];
                        suburbAdapter.changeCursor(suburbCursor);
                    }
                }
                break;
            case 4:
                if (msg.obj != null) {
                    // groupPosition comes from the reply's arg2 and selects which slot the child
                    // cursor fills before the adapter is given it.
                    int groupPosition = msg.arg2;
                    if (childCursors != null) {
                        Cursor childCursor = (Cursor) msg.obj;
                        childCursors[groupPosition] = childCursor;
                        suburbAdapter.setChildrenCursor(groupPosition, childCursor);
                    }
                }
                break;
            // The suburb list is hidden as soon as any search reply arrives, even a null one; the
            // search list and empty text only change when a cursor is present.
            case 15:
                suburbList.setVisibility(View.GONE);
                if (msg.obj != null) {
                    Cursor cursor = (Cursor)msg.obj;
                    searchAdapter.changeCursor(cursor);

                    if (cursor.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        searchList.setVisibility(View.VISIBLE);
                    }else {
                        emptyView.setText(getString(R.string.no_stops_found));
                        emptyView.setVisibility(View.VISIBLE);
                        searchList.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_stops);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        inflater = getLayoutInflater();

        setTitle(getString(R.string.stops));

        favouriteHashes = new HashMap<String, String>();

        emptyView = (TextView)findViewById(R.id.no_stops);

        suburbList = (ExpandableListView)findViewById(R.id.suburb_stops);
        // Reads the stop from the cached child cursor for the group rather than from the adapter.
        // Column 4 is the stop id, 2 the name, 5 the suburb, 6 the routes and 7 and 8 the
        // coordinates. It returns true whenever the row was found, even if the launch fails, which
        // marks the click as handled.
        suburbList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                boolean ok = false;

                if (childCursors != null && childCursors[groupPosition] != null) {
                    Cursor cursor = childCursors[groupPosition];
                    if (cursor.moveToPosition(childPosition)) {
                        ok = true;

                        try {
                            Intent nextTrips = new Intent(MainStopsActivity.this, StopNextTripsActivity.class);
                            nextTrips.putExtra("stopId", cursor.getString(4));//stopid
                            nextTrips.putExtra("stopName", cursor.getString(2));//name
                            nextTrips.putExtra("suburb", cursor.getString(5));
                            nextTrips.putExtra("stopRoutes", cursor.getInt(6));
                            nextTrips.putExtra("lat", cursor.getDouble(7));
                            nextTrips.putExtra("lon", cursor.getDouble(8));
                            startActivity(nextTrips);
                        }catch (android.content.ActivityNotFoundException ex)
                        {
                            //failed to launch activity
                        }
                    }
                }

                return ok;
            }
        });

        // Starts with no cursor; groups appear with the first code-3 reply.
        suburbAdapter = new SuburbStopsAdapter(this, null);
        suburbList.setAdapter(suburbAdapter);

        searchList = (ListView)findViewById(R.id.search_stops);
        searchAdapter = new StopSearchAdapter(this, null, 0);
        searchList.setAdapter(searchAdapter);
        searchList.setFastScrollEnabled(true);
        // Passes the same extras as the child click, but takes the stop name from column 3, the
        // name column StopSearchAdapter binds.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int which, long id) {

                Cursor cursor = searchAdapter.getCursor();

                if (cursor != null && cursor.moveToPosition(which)) {
                    try {
                        Intent nextTrips = new Intent(MainStopsActivity.this, StopNextTripsActivity.class);
                        nextTrips.putExtra("stopId", cursor.getString(4));
                        nextTrips.putExtra("stopName", cursor.getString(3));
                        nextTrips.putExtra("suburb", cursor.getString(5));
                        nextTrips.putExtra("stopRoutes", cursor.getInt(6));
                        nextTrips.putExtra("lat", cursor.getDouble(7));
                        nextTrips.putExtra("lon", cursor.getDouble(8));
                        startActivity(nextTrips);
                    }catch (android.content.ActivityNotFoundException ex)
                    {
                        //failed to launch activity
                    }
                }
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The FAB expands the search action view; the expand listener then clears the query,
        // reloads suburbs and hides the FAB.
        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchMenuItem != null)
                        MenuItemCompat.expandActionView(searchMenuItem);
                }
            });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(currentItem);
        }
    }

    /**
     * The projection order fixes the column indices that loadFavourites reads: 2 is stopid and 3
     * is hash.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        if (id == loaderId) {
            String[] projection =
                    {
                            BaseColumns._ID,    // 0
                            "name",             // 1
                            "stopid",           // 2
                            "hash",             // 3
                    };

            loader = new CursorLoader(
                    this,
                    FavouriteStopProvider.contentUri,
                    projection,
                    "res1=''",                    // Selection clause
                    null,                 // Selection arguments (none)
                    null                  // Sort order
            );
        }

        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stops_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept in a field so the FAB can expand the search view later.
        searchMenuItem = searchItem;
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_stops));

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the search item is collapsed where the API level allows it. The
                // view falls back to the suburb list when the query is empty or the last search
                // bound no rows.
                if (!hasFocus) {
                    //collapse the search view if supported
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        searchItem.collapseActionView();

                    //if nothing has been searched for then show the suburb list
                    if (TextUtils.isEmpty(searchView.getQuery()) || searchAdapter.getCount() == 0)
                        loadSuburbs();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchStops(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                //hide keyboard
                searchStops(query);

                // After submitting, the soft keyboard is hidden using the search view's window
                // token.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
        });

        // Expanding the search view clears the query, returns to the suburb list and hides the
        // FAB; collapsing clears the query and shows the FAB again.
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Do something when collapsed
                        searchView.setQuery("", false);  // Clear the text from the search view
                        fab.setVisibility(View.VISIBLE);
                        return true;  // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Do something when expanded
                        searchView.setQuery("", false);  // Clear the search text
                        loadSuburbs();
                        fab.setVisibility(View.GONE);
                        return true;  // Return true to expand action view
                    }
                });

        return true;
    }


    /**
     * The loader callbacks use raw types, so the result is cast to Cursor here and routed by
     * loader id in deliverCursor.
     */
    public void onLoadFinished(Loader loader, Object result) {
        deliverCursor(loader, (Cursor) result);
    }

    /**
     * On reset the map is emptied, so every row redraws as a non-favourite.
     */
    public void onLoaderReset(Loader loader) {
        if (loader != null &&
                loader.getId() == loaderId) {
            loadFavourites(null);
        }
    }

    @SuppressWarnings({"unchecked"})
    public void deliverCursor(Loader<Cursor> loader, Cursor cursor){
        if (loader != null) {
            if (loader.getId() == loaderId) {
                loadFavourites(cursor);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume creates the favourites loader. Later resumes restart it, so favourites
        // are queried again after returning from other screens such as the add-favourite screen.
        if (cursorLoader == null) {
            cursorLoader = getSupportLoaderManager().initLoader(loaderId, null,
                    this);
        } else {
            cursorLoader = getSupportLoaderManager().restartLoader(loaderId, null,
                    this);
        }

        // Suburbs are requested on every resume; the code-3 reply closes and discards all cached
        // child cursors, so expanded groups fetch their stops again.
        loadSuburbs();
    }

    /*
     * LIST VIEW ADAPTERS
     **/
    //adapter for expandable list
    private class SuburbStopsAdapter extends CursorTreeAdapter {

        /**
         * Group cursor rows supply the suburb id (column 1) and name (column 2); child cursors
         * come from childCursors.
         */
        SuburbStopsAdapter(Context context, Cursor cursor) {
            super(cursor, context);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
        {
            if (cursor != null) {
                TextView name = (TextView) view.findViewById(R.id.stop);
                name.setText(cursor.getString(2));

                TextView code = (TextView) view.findViewById(R.id.stop_id);
                code.setText(cursor.getString(4));

                final ImageView fav = (ImageView)view.findViewById(R.id.favorite);

                final LinearLayout favLayout = (LinearLayout)
                        view.findViewById(R.id.favorite_layout);

                favLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Tag 0 of 0 means the stop is not a favourite, so the add screen opens
                        // with the stop's details. The coordinates are divided by 1,000,000, so a
                        // stored 52520008 becomes 52.520008.
                        if ((Integer) v.getTag(R.id.tag_0) == 0) {
                            String stopId = (String)v.getTag(R.id.tag_1);
                            String stopName = (String)v.getTag(R.id.tag_2);
                            String suburb = (String)v.getTag(R.id.tag_3);
                            double lat = (double)v.getTag(R.id.tag_4);
                            double lon = (double)v.getTag(R.id.tag_5);

                            try {
                                Intent addFav = new Intent(MainStopsActivity.this, AddFavouriteStopActivity.class);
                                addFav.putExtra("stopId", stopId);
                                addFav.putExtra("stopName", stopName);
                                addFav.putExtra("suburb", suburb);
                                addFav.putExtra("lat", lat/1000000);
                                addFav.putExtra("lon", lon/1000000);
                                startActivity(addFav);
                            }catch (android.content.ActivityNotFoundException ex)
                            {
                                ex.printStackTrace();
                            }
                        } else {
                            final String stopId = (String)v.getTag(R.id.tag_1);
                            final String geofenceId = (String)v.getTag(R.id.tag_2);

                            // The provider delete runs off the UI thread. For a favourite,
                            // tag 2 holds the map's hash value, which is then passed as the
                            // geofence id.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    getContentResolver().delete(FavouriteStopProvider.contentUri,"stopid='"  + stopId + "'", null);
                                    removeFavouriteStop(geofenceId);
                                }
                            });

                            thread.start();
                        }
                    }
                });

                // Favourite state is looked up by stop id at bind time. Favourites set only tags 0
                // to 2 (state 1, stop id, hash), which the delete branch reads. Non-favourites set
                // tags 0 to 5 for the add screen.
                if (favouriteHashes.containsKey(cursor.getString(4))) {
                    fav.setImageResource(R.drawable.ic_favorite_on);
                    favLayout.setTag(R.id.tag_0, 1);
                    favLayout.setTag(R.id.tag_1, cursor.getString(4));
                    favLayout.setTag(R.id.tag_2, favouriteHashes.get(cursor.getString(4)));
                }else {
                    fav.setImageResource(R.drawable.ic_favorite_off);
                    favLayout.setTag(R.id.tag_0, 0);
                    favLayout.setTag(R.id.tag_1, cursor.getString(4));
                    favLayout.setTag(R.id.tag_2, cursor.getString(2));
                    favLayout.setTag(R.id.tag_3, cursor.getString(5));
                    favLayout.setTag(R.id.tag_4, cursor.getDouble(7));
                    favLayout.setTag(R.id.tag_5, cursor.getDouble(8));
                }

            }
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
        {
            // The child row layout holds the stop, stop_id, favorite and favorite_layout views
            // that bindChildView looks up.
            return inflater.inflate(R.layout.list_item_stop_child, parent, false);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
        {
            if (cursor != null) {
                TextView suburb = (TextView) view.findViewById(R.id.suburb);
                // The suburb name is shown in upper case.
                suburb.setText(cursor.getString(2).toUpperCase());
            }
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor)
        {
            Cursor cursor = null;
            int suburbId = -1;
            int position = -1;
            String suburb = "";

            if (groupCursor != null) {
                suburbId = groupCursor.getInt(1);
                position = groupCursor.getPosition();
                suburb = groupCursor.getString(2);
                if (childCursors != null)
                    cursor = childCursors[position];
            }

            if (cursor == null)
                loadSuburbStops(suburbId, position, suburb);

            return cursor;
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
                                    ViewGroup parent)
        {
            return inflater.inflate(R.layout.list_item_stop_group, parent,
                    false);
        }
    }

    /**
     * Flat search list where each row can carry a suburb header. Search rows use column 3 for the
     * stop name, 4 for the stop id and 5 for the suburb.
     */
    private class StopSearchAdapter extends CursorAdapter {
        StopSearchAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(cursor.getString(3));

                TextView code = (TextView) view.findViewById(R.id.stop_id);
                code.setText(cursor.getString(4));

                final ImageView fav = (ImageView)view.findViewById(R.id.favorite);

                final LinearLayout favLayout = (LinearLayout)view.findViewById(R.id.favorite_layout);
                favLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Uses the same tag scheme as the suburb adapter: tag 0 of 0 opens the add
                        // screen, otherwise the favourite is deleted on a background thread and
                        // its geofence removed.
                        if ((Integer) v.getTag(R.id.tag_0) == 0) {
                            String stopId = (String)v.getTag(R.id.tag_1);
                            String stopName = (String)v.getTag(R.id.tag_2);
                            String suburb = (String)v.getTag(R.id.tag_3);
                            double lat = (double)v.getTag(R.id.tag_4);
                            double lon = (double)v.getTag(R.id.tag_5);

                            Intent addFav = new Intent(MainStopsActivity.this, AddFavouriteStopActivity.class);
                            addFav.putExtra("stopId", stopId);
                            addFav.putExtra("stopName", stopName);
                            addFav.putExtra("suburb", suburb);
                            addFav.putExtra("lat", lat/1000000);
                            addFav.putExtra("lon", lon/1000000);
                            startActivity(addFav);
                        } else {
                            final String stopId = (String)v.getTag(R.id.tag_1);
                            final String geofenceId = (String)v.getTag(R.id.tag_2);

                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    getContentResolver().delete(FavouriteStopProvider.contentUri,"stopid='" + stopId + "'", null);
                                    removeFavouriteStop(geofenceId);
                                }
                            });

                            thread.start();
                        }
                    }
                });

                if (favouriteHashes.containsKey(cursor.getString(4))) {
                    fav.setImageResource(R.drawable.ic_favorite_on);
                    favLayout.setTag(R.id.tag_0, 1);
                    favLayout.setTag(R.id.tag_1, cursor.getString(4));
                    favLayout.setTag(R.id.tag_2, favouriteHashes.get(cursor.getString(4)));
                }else {
                    fav.setImageResource(R.drawable.ic_favorite_off);
                    favLayout.setTag(R.id.tag_0, 0);
                    favLayout.setTag(R.id.tag_1, cursor.getString(4));
                    favLayout.setTag(R.id.tag_2, cursor.getString(3));
                    favLayout.setTag(R.id.tag_3, cursor.getString(5));
                    favLayout.setTag(R.id.tag_4, cursor.getDouble(7));
                    favLayout.setTag(R.id.tag_5, cursor.getDouble(8));
                }

                // A header is shown above a row when it is the first row or its suburb differs
                // from the previous row's. For example, suburbs A, A, B give headers at positions
                // 0 and 2. The comparison moves the cursor back one row, after all reads for this
                // row are done.
                int position = cursor.getPosition();

                TextView suburbName = (TextView) view.findViewById(R.id.suburb);
                LinearLayout header = (LinearLayout) view.findViewById(R.id.header);
                header.setVisibility(View.GONE);

                if (position == 0) {
                    suburbName.setText(cursor.getString(5).toUpperCase());
                    header.setVisibility(View.VISIBLE);
                }else if (position > 0) {
                    String suburb = cursor.getString(5);
                    position--;
                    if (cursor.moveToPosition(position)) {
                        if (!suburb.equals(cursor.getString(5))) {
                            suburbName.setText(suburb.toUpperCase());
                            header.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Every search row inflates the header layout; bindView hides or shows the header per
            // row.
            return inflater.inflate(R.layout.list_item_stop_header, parent, false);
        }
    }
    /*
     * END: LIST VIEW ADAPTERS
     **/
}
