/*
 * Shows one trip's stops twice, as a timeline list in a sliding panel and as markers on a map, and
 * keeps both in step. onCreate clears the trip tables on a worker thread and asks the service for
 * the stops with message 11. handleServiceMessage hands the returned Stop array to saveStops,
 * which joins the clear thread before writing through TripProvider. The CursorLoader started in
 * onResume reads TripProvider.tripUri ordered by sequence and passes the cursor to both the
 * adapter and addStopMarkers. markerPositions and positionMarkers link marker ids and cursor
 * positions, which lets marker taps, info windows and list taps point at the same stop. A
 * GoogleApiClient, built once the map and location permission exist, pushes fixes through
 * MapLocationSource to the map's location layer and may move the camera.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.ui.widget.CustomListView;
import info.nornevik.core.ui.widget.SlidingUpPanelLayout;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TimeUtils;

import java.util.HashMap;

/**
 * Serves as its own loader callback and as the map's ready, marker-click, info-window-click and
 * camera-move listener, so list and map events all act on the activity's fields.
 */
public class TripActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

    private CustomListView stopList = null;
    private LinearLayout dragView = null;
    private SlidingUpPanelLayout slidingLayout = null;
    private ProgressBar progressBar = null;
    private Snackbar snackbar = null;
    private GoogleMap map = null;
    private FloatingActionButton fab = null;
    private StopsAdapter adapter = null;
    private LayoutInflater inflater = null;
    private Loader<Cursor> loader = null;

    private int journeyColor = 0;
    private int pastColor = 0;
    /**
     * -1 means no row is drawn as the current stop, because bindView compares each row position
     * with this value.
     */
    private int currentIndex = -1;
    /**
     * The boarding position from the intent's stopSequence extra. Rows before it are drawn as
     * past. It is compared with list positions in bindView and selectStop, and with the sequence
     * column in addStopMarkers.
     */
    private int startSequence = 0;

    private int tripId = 0;
    /**
     * Id of the single CursorLoader; every loader callback checks it before touching the adapter.
     */
    private int loaderId = 1;

    /**
     * These three heights are measured once, in the toolbar's first global layout, and stay 0
     * until then. A map that is ready earlier gets zero padding, and the layout listener pads it
     * again after measuring.
     */
    private int toolbarHeight = 0;
    private int statusBarHeight = 0;
    private int headerBarHeight = 0;

    private boolean use24Hour = false;
    /**
     * Once set, by a touch scroll or by picking a stop other than the boarding one, later loads
     * stop scrolling the list back to startSequence.
     */
    private boolean userScrolling = false;
    /**
     * Reset in every onResume, so the next marker pass fits the camera to all stops once.
     */
    private boolean fitBoundsPending = true;

    /**
     * Maps a marker's getId() value to its cursor position; rebuilt on each load.
     */
    private HashMap<String, Integer> markerPositions = null;
    /**
     * The reverse of markerPositions, mapping cursor position to marker; selectStop reads it.
     */
    private SparseArray<Marker> positionMarkers = null;

    private LatLng lastLatLng = null;
    /**
     * While true, animateToLocation does nothing. A FAB tap clears it, and a map gesture or one
     * automatic camera move sets it.
     */
    private boolean followingLocation = true;

    /**
     * Asks for high-accuracy fixes about every 5000 ms, and accepts them as often as every 16 ms.
     */
    private static final LocationRequest LOCATION_REQUEST =
            LocationRequest.create()
                    .setInterval(5000L)
                    .setFastestInterval(16L)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private MapLocationSource locationSource = null;

    private GoogleApiClient googleApiClient = null;

    /**
     * Set by clearTripTables; saveStops joins it so stop inserts start only after the clear has
     * finished.
     */
    private Thread clearTablesThread = null;

    private Context appContext = null;

    /**
     * Kept as a field so onDestroy can remove the same instance it added.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelListener = null;

    @Override
    protected void onServiceReady() {

    }

    /**
     * Binds the trip cursor's rows to timeline list items. Columns are read by index and match the
     * projection order in onCreateLoader.
     */
    private class StopsAdapter extends CursorAdapter {

        /**
         * The animated icon of the row drawn as current. It is kept across bindView calls so it
         * can be stopped when another row becomes current.
         */
        AnimationDrawable animation = null;

        StopsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        // departure time followed by a coloured, smaller line telling how early or late the stop is served
        private SpannableStringBuilder buildTimeText(int minutes, int scheduledMinutes, Context context) {
            SpannableStringBuilder result = new SpannableStringBuilder(TimeUtils.formatMinutes(minutes, use24Hour));

            result.append("\n");
            // Example: departure 605 and scheduled 602 give minutesLate 3 and the text "3 min
            // late"; 598 gives -4 and "4 min early"; equal values give "on time".
            int minutesLate = minutes - scheduledMinutes;
            String status;
            int color;
            if (minutesLate == 0) {
                status = "on time";
                color = ContextCompat.getColor(context, R.color.running_on_time);
            } else if (minutesLate < 0){
                status = Math.abs(minutesLate) + " min early";
                color = ContextCompat.getColor(context, R.color.running_early);
            } else {
                status = minutesLate + " min late";
                color = ContextCompat.getColor(context, R.color.running_late);
            }
            result.append(status);
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            // Both spans start at the total length minus the status length, so they cover only the
            // status text, and the time and newline keep the default style.
            result.setSpan(fcs, result.length() - status.length(), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan small = new RelativeSizeSpan(.7f);
            result.setSpan(small, result.length() - status.length(), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return result;
        }

        @Override
        public void bindView(final View view, final Context context, Cursor cursor) {
            if (cursor == null || view == null) {
                return;
            }
            // A negative boarding position from the intent is clamped to 0, which treats the first
            // row as the start.
            if (startSequence < 0) {
                startSequence = 0;
            }
            final String stopName = cursor.getString(3);
            final String stopCode = cursor.getString(4);
            final double lat, lon;
            String routeName = cursor.getString(13);
            final int stopKey = cursor.getInt(1);
            // These integer readings of the coordinate columns are captured only for the stop
            // menu's next-departures intent.
            lat = cursor.getInt(5);
            lon = cursor.getInt(6);
            final int index = cursor.getPosition();

            TextView textView = (TextView) view.findViewById(R.id.identifier);
            textView.setText(routeName + " (#" + stopCode + ")");

            textView = (TextView) view.findViewById(R.id.name);
            textView.setText(stopName);

            textView = (TextView) view.findViewById(R.id.time);
            // When column 12 (predicted) is 1, the time is shown with its deviation from the
            // scheduled time in column 8; otherwise only the plain departure is shown.
            if (cursor.getInt(12) == 1) {
                textView.setText(buildTimeText(cursor.getInt(7), cursor.getInt(8), context),
                        TextView.BufferType.EDITABLE);
            } else {
                textView.setText(TimeUtils.formatMinutes(cursor.getInt(7), use24Hour));
            }
            view.setTag(index);

            final ImageView icon = (ImageView) view.findViewById(R.id.location);

            final View topLine = view.findViewById(R.id.vertical_top);
            final View bottomLine = view.findViewById(R.id.vertical_bottom);
            // The connector above the first row and below the last row is hidden, so the timeline
            // starts and ends at an icon.
            if (index == 0) {
                topLine.setVisibility(View.INVISIBLE);
            } else {
                topLine.setVisibility(View.VISIBLE);
            }

            if (index == cursor.getCount() - 1) {
                bottomLine.setVisibility(View.INVISIBLE);
            } else {
                bottomLine.setVisibility(View.VISIBLE);
            }

            // The order of checks decides the icon: the past test runs before the start test, and
            // a last row gets the end icon only if it lies after the start. Example with
            // startSequence 2 and 6 rows: rows 0 and 1 are past, 2 is start, 3 and 4 are journey,
            // 5 is end.
            if (index < startSequence || index < currentIndex) {

                icon.setImageResource(R.drawable.location_past);
                topLine.setBackgroundColor(pastColor);
                bottomLine.setBackgroundColor(pastColor);
            } else if (index == startSequence) {

                icon.setImageResource(R.drawable.location_start);
                topLine.setBackgroundColor(pastColor);
                bottomLine.setBackgroundColor(journeyColor);

            } else if (index == cursor.getCount() - 1) {

                icon.setImageResource(R.drawable.location_end);
                topLine.setBackgroundColor(journeyColor);
                bottomLine.setBackgroundColor(journeyColor);

            } else {

                icon.setImageResource(R.drawable.location_journey);
                topLine.setBackgroundColor(journeyColor);
                bottomLine.setBackgroundColor(journeyColor);

            }

            // The kept drawable is restarted on every bind, not only when its own row is bound.
            if (animation != null) {
                animation.start();
            }

            // The current row replaces the icon chosen above. The cast requires location_current
            // to inflate as an AnimationDrawable, and the previously kept animation is stopped
            // before it is replaced.
            if (index == currentIndex) {

                icon.setImageResource(R.drawable.location_current);
                if (animation != null) {
                    animation.stop();
                }
                animation = (AnimationDrawable) icon.getDrawable();
            }

            LinearLayout overflow = (LinearLayout) view.findViewById(R.id.overflow);
            overflow.setVisibility(View.VISIBLE);
            // The listener captures final copies of this row's values, so the click still refers
            // to this stop after the cursor has moved on.
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStopMenu(view, stopName, stopCode, stopKey, lat, lon);
                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without being attached to the parent; CursorAdapter then calls bindView on
            // the new view.
            return inflater.inflate(R.layout.list_item_stop, parent, false);
        }
    }


    /**
     * Supplies one reused view for the contents of a marker's info window. Because getInfoWindow
     * returns null, the map keeps its default frame around these contents.
     */
    class TripInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        TripInfoWindowAdapter() {
            // Inflated once; each getInfoContents call refills this same view.
            infoView = inflater.inflate(R.layout.custom_infowindow, null);
        }

        private void fillInfoWindow(Marker marker, View view) {
            if (view == null || marker == null || markerPositions == null) {
                return;
            }

            // Reads the cursor position stored by addStopMarkers for this marker, then moves the
            // adapter's shared cursor there to read the name, identifier and departure.
            int position = markerPositions.get(marker.getId());

            Cursor cursor = adapter.getCursor();
            // If the cursor is missing or the position is out of range, the view keeps whatever
            // text it held before.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return;
            } else {
                TextView text = (TextView) view.findViewById(R.id.title);
                text.setText(cursor.getString(3));

                text = (TextView) view.findViewById(R.id.subtitle);
                text.setText(cursor.getString(13) + " #" +cursor.getString(4));

                text = (TextView) view.findViewById(R.id.extra);
                text.setText(TimeUtils.formatMinutes(cursor.getInt(7), use24Hour));
                text.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public View getInfoWindow(Marker marker) {

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, infoView);
            return infoView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip);

        // Runs on its own thread; saveStops waits for it, the loader in onResume does not.
        clearTripTables(true);

        appContext = getApplicationContext();

        // Read once here; a later change to the system 12/24-hour setting is shown only after the
        // activity is created again.
        use24Hour = android.text.format.DateFormat.is24HourFormat(this);
        pastColor = ContextCompat.getColor(this, R.color.location_past);
        journeyColor = ContextCompat.getColor(this, R.color.location_journey);

        inflater = getLayoutInflater();

        Intent intent = getIntent();
        String route = intent.getStringExtra("route");
        String headsign = intent.getStringExtra("headsign");

        tripId = intent.getIntExtra("tripId", 0);
        // Becomes the row to scroll to and the first stop of the highlighted segment; it defaults
        // to 0 when the extra is absent.
        startSequence = intent.getIntExtra("stopSequence", 0);

        final TextView headerBar = (TextView) findViewById(R.id.header_bar);
        headerBar.setText(route + " - " + headsign);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        dragView = (LinearLayout) findViewById(R.id.drag_view);

        stopList = (CustomListView) findViewById(R.id.stops);

        // Starts with no cursor; onLoadFinished swaps the stop cursor in.
        adapter = new StopsAdapter(this, null, 0);
        stopList.setAdapter(adapter);
        stopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap highlights the stop's marker, then collapses the panel.
                selectStop(position);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        stopList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the touch-scroll state sets the flag, so setSelection calls from code leave
                // it alone.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {}
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag first is what lets animateToLocation move the camera; with
                    // the flag set, that call would return at once.
                    followingLocation = false;
                    if (hasLocationPermission()) {
                        animateToLocation(false);
                    } else {
                        // Without permission, the tap only asks for it and the camera does not
                        // move.
                        requestLocationPermission();
                    }
                }
            });
        }

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setScrollableView(stopList);

        panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The FAB shrinks as the panel opens. A slideOffset of 0.25 gives scale 0.75, and
                // at 1 (fully expanded) the FAB is hidden altogether.
                fab.setScaleX(1.0f - slideOffset);
                fab.setScaleY(1.0f - slideOffset);

                fab.setVisibility(View.VISIBLE);
                if (slideOffset == 1) {
                    fab.setVisibility(View.GONE);
                }
            }
        };
        slidingLayout.addPanelSlideListener(panelListener);

        // stash the heights of the toolbar, status bar and header for the map padding
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {
                        final ViewTreeObserver observer = toolbar.getViewTreeObserver();
                        // The listener removes itself on the first layout so the sizes are taken
                        // once. Below API 16 the older method name is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            observer.removeGlobalOnLayoutListener(this);
                        }

                        statusBarHeight = getStatusBarHeight();
                        toolbarHeight = toolbar.getHeight();
                        headerBarHeight = headerBar.getHeight();

                        LinearLayout.LayoutParams lp =
                                (LinearLayout.LayoutParams)toolbar.getLayoutParams();
                        // The toolbar grows by the status bar height and pads its content down by
                        // the same amount.
                        lp.height += statusBarHeight;
                        toolbar.setPadding(0,statusBarHeight, 0, 0);
                        SlidingUpPanelLayout.LayoutParams dp =
                                (SlidingUpPanelLayout.LayoutParams)dragView.getLayoutParams();
                        // The drag view and the map's top both start below the toolbar plus the
                        // status bar. The map's bottom padding is the header bar height.
                        dp.setMargins(0, toolbarHeight + statusBarHeight, 0, 0);
                        if (map != null) {
                            // If the map is not ready yet, onMapReady applies the same padding
                            // from these fields.
                            map.setPadding(0, toolbarHeight + statusBarHeight, 0, headerBarHeight);
                        }
                    }
                }
        );

        locationSource = new MapLocationSource();
        SupportMapFragment supportMapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.tripmap);
        // onMapReady may run before or after the stops load; both paths draw the markers.
        supportMapFragment.getMapAsync(this);

        // Shows the spinner and requests this trip's stops from the service; handleServiceMessage
        // hides the spinner when the reply comes.
        showLoading();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Only the stop loader id is handled; any other id gets null.
        if (id == loaderId) {
            // This order fixes the indices used throughout the file: 1 stop_id, 3 stop_name, 4
            // stop_identifier, 5 stop_lat, 6 stop_lon, 7 departure, 8 scheduled_departure, 10
            // sequence, 12 predicted, 13 res1.
            String[] projection = {
                    "_id",
                    "stop_id",
                    "stop_identifier",
                    "stop_name",
                    "stop_identifier",
                    "stop_lat",
                    "stop_lon",
                    "departure",
                    "scheduled_departure",
                    "status",
                    "sequence",
                    "boarding",
                    "predicted",
                    "res1"
            };

            // Loads all rows of the trip table ordered by sequence, so a cursor position follows
            // stop order.
            loader = new CursorLoader(
                    this,
                    TripProvider.tripUri,
                    projection,
                    null,
                    null,
                    "sequence"
            );
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadStopsCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader != null && loader.getId() == loaderId) {
            // Drops the cursor from the adapter before the loader releases it, so the list stops
            // reading from it.
            adapter.swapCursor(null);
        }
    }

    @Override
    protected void handleServiceMessage(Message message) {

        switch (message.what) {
            // Code 11 is the reply to the request sent in showLoading. A null payload writes
            // nothing but still hides the spinner.
            case 11:
                if (message.obj != null) {
                    Stop[] stops = (Stop[])message.obj;
                    // The stops are written through the provider on a worker thread; the list
                    // shows them when the loader next delivers a cursor.
                    saveStops(stops);
                }
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void loadStopsCursor(Loader<Cursor> loader, Cursor data) {
        if (loader != null && loader.getId() == loaderId) {
            adapter.swapCursor(data);
            // On each load the list jumps to the boarding stop, until the user has scrolled or
            // picked another stop.
            if (!userScrolling) {
                stopList.setSelection(startSequence);
            }
            if (markerPositions != null) {
                markerPositions = null;
            }
            // Both lookup tables are emptied before the markers are redrawn, because map.clear in
            // addStopMarkers removes every old marker.
            if (positionMarkers == null) {
                positionMarkers = new SparseArray<>();
            } else {
                positionMarkers.clear();
            }
            markerPositions = new HashMap<>();

            // Without a map the tables stay empty; onMapReady later draws from the adapter's
            // cursor and fills them.
            if (map != null) {
                addStopMarkers(data, startSequence, -1);
            }

        }

    }

    /**
     * Walks the given cursor in place and leaves it positioned after its last row. Markers are
     * recorded only while markerPositions is non-null.
     */
    private void addStopMarkers(Cursor cursor, int startSequence, int endSequence) {
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        // The four icons are rendered once per call and shared by every marker placed in that
        // call.
        BitmapDescriptor inTripMarker =
                BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_default));

        BitmapDescriptor endMarker =
                BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_black));

        BitmapDescriptor fadedMarker =
                BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_past));

        BitmapDescriptor startMarker =
                BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_white));

        Marker marker = null;
        int index = 0;

        // An endSequence of -1 means up to the last stop, so with 8 rows it becomes 7. Both bounds
        // are compared with the sequence column, not with the cursor position.
        startSequence = startSequence < 0 ? 0 : startSequence;
        endSequence = endSequence < 0 ? cursor.getCount() - 1 : endSequence;

        // place a marker at the coordinates of every stop
        if (map != null) {
            // Removes every marker, including those from an earlier load, before new ones are
            // added.
            map.clear();

            LatLng ll = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            do {

                // The coordinates are stored as integers scaled by 1e6 and are divided back, so
                // 59912345 becomes 59.912345 degrees.
                double lat = cursor.getDouble(5);
                double lon = cursor.getDouble(6);
                int sequence = cursor.getInt(10);

                // use lat lng objects so we can build a LatLngBounds based on list
                ll = new LatLng(lat / 1e6, lon / 1e6);
                builder.include(ll);
                index++;

                // on a trip segment
                if (sequence >= startSequence && sequence <= endSequence) {

                    // The start test runs first, so a stop that is both start and end gets the
                    // start icon.
                    if (sequence == startSequence) {

                        marker = map.addMarker(new MarkerOptions().position(ll).
                                icon(startMarker).
                                anchor(0.5f, 0.5f)
                        );
                    } else if (sequence == endSequence) {
                        marker = map.addMarker(new MarkerOptions().position(ll).
                                icon(endMarker).
                                anchor(0.5f, 0.5f)
                        );
                    } else {
                        marker = map.addMarker(new MarkerOptions().position(ll).
                                icon(inTripMarker).
                                anchor(0.5f, 0.5f)
                        );
                    }
                } else {
                    // Stops outside the segment, before boarding or after its end, get the faded
                    // icon.
                    marker = map.addMarker(new MarkerOptions().position(ll).
                            icon(fadedMarker).
                            anchor(0.5f, 0.5f)
                    );
                }
                // markerPositions maps the marker's getId() value to the cursor position.
                // positionMarkers maps that position back to the marker for selectStop.
                if (marker != null && markerPositions != null) {
                    markerPositions.put(marker.getId(), cursor.getPosition());
                    if (positionMarkers != null) {
                        positionMarkers.put(cursor.getPosition(), marker);
                    }
                }
            } while (cursor.moveToNext());

            // Fits the camera to all stops only once per resume, so later loads keep the user's
            // view. The 50 is the padding in pixels around the bounds.
            if (index > 0 && fitBoundsPending) {
                // adjust the view so all markers are visible
                LatLngBounds bounds = builder.build();
                try {
                    // a failed camera update is ignored
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                    // Cleared only after a successful move. If the call throws, for example while
                    // the map has no size yet, the flag stays true and the next load tries again.
                    fitBoundsPending = false;
                } catch (Exception e) {
                }
            }
        }
    }

    // draws the drawable into a square bitmap sized for a map marker
    private Bitmap createMarkerBitmap(int drawableId) {
        int size = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), drawableId);
        // The drawable is stretched to fill the whole square, whatever its own size.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Below API 21 the height is reported as 0. From API 21 on, the platform dimension
        // status_bar_height is looked up, and an id that isn't found also gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId =
                    getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // Passes code 11 with the trip id and the boarding position; the reply with the same code
        // is handled in handleServiceMessage.
        sendMessage(11, tripId, startSequence);
    }

    @Override
    public void onBackPressed() {
        // Back first expands the stop panel; only a back press with the panel already expanded
        // leaves the activity.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            // The built-in my-location button is off; the FAB does that job through
            // animateToLocation.
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // The location dot comes from MapLocationSource, which updateLocation feeds, rather
            // than from the map's own provider.
            map.setLocationSource(locationSource);
            map.setInfoWindowAdapter(new TripInfoWindowAdapter());
            map.setOnCameraMoveStartedListener(this);
            map.setOnMarkerClickListener(this);
            map.setOnInfoWindowClickListener(this);

            int topPadding = toolbarHeight + statusBarHeight;
            map.setPadding(0, topPadding, 0, headerBarHeight);
            // Draws markers from whatever cursor has loaded so far; a null cursor draws nothing.
            addStopMarkers(adapter.getCursor(), startSequence, -1);

            // apply the custom map style
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
            map.setMapStyle(style);

            // The client is connected only here and after a permission grant, because its callback
            // turns on the map's my-location layer.
            connectLocationClient();
        }
    }

    private void connectLocationClient() {
        // Needs both the map and permission, and builds the client only once; later calls return
        // early once it exists.
        if (map == null || !hasLocationPermission() || googleApiClient != null) {
            return;
        }

        googleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Shows the last known fix at once, before any live update arrives. It may
                        // be null, and updateLocation ignores null.
                        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        updateLocation(location, false);

                        // Permission is checked again here because setMyLocationEnabled and
                        // requestLocationUpdates both need it at call time.
                        if (ActivityCompat.checkSelfPermission(TripActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            map.setMyLocationEnabled(true);
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                    LOCATION_REQUEST, new com.google.android.gms.location.LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    updateLocation(location, true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                })
                .build();
        googleApiClient.connect();
    }

    /**
     * Every fix goes to the map's location layer, but the camera moves only while
     * followingLocation is false. A live fix (fromAPI true) moves it once and then sets the flag,
     * so later fixes leave the camera alone until the FAB is tapped again.
     */
    private void updateLocation(Location location, boolean fromAPI) {
        if (location != null) {
            locationSource.pushLocation(location);
            lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            if (!followingLocation) {
                animateToLocation(fromAPI);
            }
        }
    }

    private void animateToLocation(boolean automatic) {
        if (map == null || followingLocation) {
            return;
        }

        if (lastLatLng != null) {
            // Animates over 500 ms to the last fix at the current zoom, and switches the FAB to
            // the fixed icon.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, map.getCameraPosition().zoom), 500, null);
            fab.setImageResource(R.drawable.ic_gps_fixed);
        }

        // Only automatic calls set the flag. A FAB tap made before any fix exists therefore stays
        // armed, and the first live fix moves the camera.
        if (automatic) {
            followingLocation = true;
        }
    }

    private void showStopMenu(
            View view,
            final String stopName,
            final String stopId,
            int stopKey,
            final double lat,
            final double lon
    ) {

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.list_item_trip_acc_menu, popup.getMenu());
        // The accessibility item is hidden unless the has_accessibility resource is true.
        if (!getResources().getBoolean(R.bool.has_accessibility)) {
            popup.getMenu().findItem(R.id.item_accessibility).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.item_accessibility) {
                    try {
                        // The action name comes from a string resource. If no activity handles it,
                        // the ActivityNotFoundException is caught and logged.
                        Intent intent = new Intent(getString(R.string.view_accessibility_action));
                        if (intent != null) {
                            intent.putExtra("stopId", stopId);
                            intent.putExtra("stopName", stopName);
                            startActivity(intent);
                        }
                    } catch (ActivityNotFoundException anf) {
                        anf.printStackTrace();
                    }
                } else if (id == R.id.item_next_departures) {
                    try {
                        // Opens StopNextTripsActivity with the stop identifier from column 4, the
                        // name and the coordinates.
                        Intent intent = new Intent(appContext, StopNextTripsActivity.class);
                        intent.putExtra("stopId", stopId);
                        intent.putExtra("stopName", stopName);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lon", lon);
                        startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        anf.printStackTrace();
                    }
                }
                // Returns true for every item, so each click is consumed.
                return true;
            }
        });
        popup.show();
    }

    private void saveStops(final Stop[] stops) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread for each call, after the clearing by clearTripTables.
                if (stops == null) {
                    return;
                }
                try {
                    // Joining the clear thread means the clear runs fully before any insert, so it
                    // cannot wipe fresh stops. An interrupt is swallowed and the insert goes
                    // ahead.
                    clearTablesThread.join();
                } catch (InterruptedException e) {
                }
                final ContentResolver contentResolver = getContentResolver();
                if (contentResolver == null) {
                    return;
                }
                final ContentProviderClient client = contentResolver.
                        acquireContentProviderClient(TripProvider.tripUri);

                if (client != null) {
                    // getLocalContentProvider gives null when the provider runs in another
                    // process; in that case nothing is written.
                    final TripProvider provider = (TripProvider) client.getLocalContentProvider();
                    if (provider != null) {
                        provider.replaceStops(stops);
                    }
                    // The client is closed on API 24 and up and released on older versions, in
                    // both cases after the write.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        client.close();
                    } else {
                        client.release();
                    }
                }
            }
        }).start();
    }

    /**
     * Starts the clear immediately and keeps the thread in clearTablesThread for saveStops to
     * join. The realtime value is passed straight to the provider.
     */
    private void clearTripTables(final boolean realtime) {
        clearTablesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ContentResolver contentResolver = getContentResolver();
                if (contentResolver == null) {
                    return;
                }
                final ContentProviderClient client = contentResolver.
                        acquireContentProviderClient(TripProvider.tripUri);

                if (client != null) {
                    final TripProvider provider = (TripProvider) client.getLocalContentProvider();
                    if (provider != null) {
                        provider.clearTables(realtime);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        client.close();
                    } else {
                        client.release();
                    }
                }
            }
        });
        clearTablesThread.start();
    }

    /**
     * Takes a list position, looks up the marker stored for that cursor position, opens its info
     * window and pans the camera to it without changing the zoom.
     */
    private void selectStop(int index) {
        Marker marker = null;
        stopList.setSelection(index);
        // Picking any stop except the boarding one stops later loads from scrolling the list back
        // to it.
        if (index != startSequence) {
            userScrolling = true;
        }
        if (positionMarkers != null) {
            marker = positionMarkers.get(index);
        }

        if (marker != null && map != null) {
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping a marker's info window expands the stop list.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        if (stopList != null && marker != null && markerPositions != null) {
            // Scrolls the list to the tapped marker's stop, using the position recorded when the
            // marker was added.
            int listPosition = markerPositions.get(marker.getId());
            stopList.setSelection(listPosition);
        }

        // Returning false keeps the map's default handling, so the info window opens and the
        // camera centres on the marker.
        return false;
    }

    /**
     * Passes fixes from the location client to the map's my-location layer. The map hands over its
     * listener in activate and drops it in deactivate.
     */
    private static class MapLocationSource implements LocationSource {

        private LocationSource.OnLocationChangedListener listener;
        private boolean paused;

        @Override
        public void deactivate() {
            listener = null;
        }

        public void pushLocation(Location location) {
            // Fixes that arrive while paused or before activation are dropped, not queued.
            if (listener != null && !paused) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void activate(final LocationSource.OnLocationChangedListener listener) {
            this.listener = listener;
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client is disconnected but kept, so onResume reconnects the same instance; while
        // paused, locationSource drops fixes.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        locationSource.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume allows one fresh fit of the camera to all stops.
        fitBoundsPending = true;
        // The first resume creates the loader; later resumes restart it, so the stops are queried
        // again.
        if (loader == null) {
            loader = this.getSupportLoaderManager().initLoader(loaderId, null, this);
        } else {
            loader = this.getSupportLoaderManager().restartLoader(loaderId, null, this);
        }

        if(googleApiClient != null) {
            googleApiClient.connect();
        }
        locationSource.resume();

        // The FAB is shown only while the panel is collapsed, in line with the slide listener
        // hiding it at full expansion.
        if (slidingLayout.getPanelState()
                == SlidingUpPanelLayout.PanelState.COLLAPSED) {

            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance that onCreate added.
        slidingLayout.removePanelSlideListener(panelListener);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 11111 is the location permission result. A grant connects the client and
            // dismisses any earlier snackbar.
            case 11111:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectLocationClient();
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                } else {
                    // A denial shows a snackbar that stays until dismissed; its action opens the
                    // app settings and then finishes this activity.
                    snackbar = Snackbar.make(fab, getString(
                            R.string.requires_location_permission),
                            Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.enable),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppSettings();
                                    finish();
                                }
                            });
                    snackbar.show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // A user drag sets followingLocation, so the camera stops following later fixes. Any
        // camera move, including a programmatic one, switches the FAB to the not-fixed icon.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            followingLocation = true;
        }
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_gps_not_fixed);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            // The up arrow acts like Back, so it first expands the panel.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }


}
