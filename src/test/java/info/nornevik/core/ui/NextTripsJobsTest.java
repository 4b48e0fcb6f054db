/*
 * Robolectric tests that drive the next-trips flow against the sample timetable and check the
 * bound list rows, map markers, started intents and provider rows. install() downloads the
 * timetable through the application, then messages TransitService and waits for its reply.
 * openStop() launches StopNextTripsActivity with the extras the stop lists send. awaitLoad() ties
 * each load to a new realtime request broadcast, so a test never reads the list before its
 * departures are stored. Each test calls install() first, because the screens and providers read
 * the installed timetable.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import info.nornevik.Host;
import info.nornevik.core.R;
import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.provider.TripProvider;
import info.nornevik.core.provider.VehicleProvider;
import info.nornevik.core.service.GeofenceRemoveService;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Next trips at a stop, trip options, trip view, follow vehicle, on the sample timetable. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class NextTripsJobsTest {
    /**
     * today() reads the weekday in this zone, so the expected rows follow the timetable's day
     * rather than the machine's.
     */
    private static final TimeZone ADELAIDE = TimeZone.getTimeZone("Australia/Adelaide");
    /**
     * Stop positions of the P30's three stops, used to label markers by where they stand; they
     * match the lat/lon extras passed to openStop for stop 1234.
     */
    private static final LatLng KING_WILLIAM = new LatLng(-34.925, 138.6);
    private static final LatLng RUNDLE_MALL = new LatLng(-34.9225, 138.604);
    private static final LatLng PARADE = new LatLng(-34.9205, 138.632);
    /**
     * Every helper reaches the app, the current activity and the looper through this one instance;
     * its run(condition, timeoutMs) result is what the polling asserts check.
     */
    private final Host host = new Host();

    /** Has the storage stand-in's sample timetable downloaded and installed (by a top-level request), as the first run does. */
    private void install() throws Exception {
        // Points firebase.storage.dir at target/storage before the download starts;
        // SettingsJobsTest clears the same property after each test.
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        ((TMApplication) host.app).downloadUpdate(true);
        File staging = new File(host.app.getFilesDir(), "transit.dat.staging");
        // Polls up to 10 s until the staged file exists and lastUpdateStaging is non-empty; the
        // service message below is sent only after staging.
        assertTrue(host.run(() -> staging.exists() && !prefs().getString("lastUpdateStaging", "").isEmpty(), 10000));
        // One-element array so the anonymous connection callback can hand the Messenger back to
        // this method.
        Messenger[] service = new Messenger[1];
        host.app.bindService(new Intent(host.app, TransitService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { service[0] = new Messenger(b); }
            @Override public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so the Messenger is polled for rather than read
        // straight away.
        assertTrue(host.run(() -> service[0] != null, 5000));
        boolean[] replied = new boolean[1];
        // The reply below is the only completion signal the test waits for; its contents are not
        // checked.
        Message msg = Message.obtain(null, 28);
        Bundle data = new Bundle();
        data.putBoolean("topLevelRequest", true);
        msg.setData(data);
        // The reply handler runs on the main looper and only records that an answer arrived.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { replied[0] = true; }
        });
        service[0].send(msg);
        assertTrue(host.run(() -> replied[0], 5000));
    }

    /**
     * Same preferences file the app reads, so values written here (such as expiry) reach the
     * screens.
     */
    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("nornevikPrefs", 0);
    }

    /** Opens a stop's next trips as the map and stop lists do (µdeg), then shows its earlier trips too. */
    private Activity openStop(String stopId, String name, int lat, int lon, int routeId) throws Exception {
        // lat and lon are micro-degrees sent as doubles: -34925000 stands for -34.925. A non-zero
        // routeId narrows the list to that route, which the first test relies on.
        Intent intent = new Intent(host.app, StopNextTripsActivity.class).putExtra("stopId", stopId).putExtra("stopName", name)
                .putExtra("suburb", "Adelaide").putExtra("lat", (double) lat).putExtra("lon", (double) lon)
                .putExtra("routeId", routeId).putExtra("stopRoutes", 4);
        // Counted before the launch so awaitLoad can insist on a request made after it.
        int requests = realtimeRequests();
        Activity activity = host.launch(intent);
        awaitLoad(requests);
        // Every stop opened here also lists its earlier departures, so the expected lists in the
        // tests include them.
        tapAndLoad("Show earlier departures");
        return activity;
    }

    /**
     * Robolectric keeps every broadcast sent during the test, so this count only grows; callers
     * compare it against a value taken before their action.
     */
    private int realtimeRequests() {
        int n = 0;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            n += "info.nornevik.adl.lite.REALTIME_REQUEST".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** Taps the label, then waits for the departures it asks for to be stored (the realtime request follows) and listed. */
    private void tapAndLoad(String label) throws Exception {
        int requests = realtimeRequests();
        click(label);
        awaitLoad(requests);
    }

    /**
     * Done once a new realtime request has gone out, the spinner is gone, and the list holds two
     * entries more than the stored departure view. All three must hold together within 10 s.
     */
    private void awaitLoad(int requestsBefore) throws Exception {
        ListView list = host.activity().findViewById(R.id.trips);
        View progress = ((View) list.getParent()).findViewById(R.id.progress);
        assertTrue(host.run(() -> realtimeRequests() > requestsBefore && progress.getVisibility() == View.GONE
                && list.getCount() - 2 == count(DepartureProvider.depviewUri), 10000));
    }

    private int count(Uri uri) {
        // The cursor is closed by try-with-resources once it has been counted.
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Asserts the rows of the list once they are bound: route, headsign (and the alert the row flips to), time, "!" if warned. */
    private void assertRows(List<String> expected) throws Exception {
        // The poll's result is ignored so that the assertEquals that follows reports the actual
        // rows when they never match.
        host.run(() -> expected.equals(rows()), 5000);
        assertEquals(expected, rows());
    }

    private List<String> rows() {
        ListView list = host.activity().findViewById(R.id.trips);
        List<String> rows = new ArrayList<>();
        // If any item is off screen, a sentinel is returned that no expected list equals, so a
        // partial list can never pass; the 2000dp-high screen in @Config keeps all rows on screen.
        if (list.getChildCount() != list.getCount()) {
            return List.of("not all rows on screen");
        }
        // getChildAt is indexed by adapter position here, which holds only because every item is a
        // child; header and footer items are skipped.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getChildAt(i);
            ViewFlipper flipper = row.findViewById(R.id.status_flipper);
            // A visible flipper means the row carries an alert, and it becomes for example
            // "Norwood [Detour via Rundle St]".
            String headsign = flipper.getVisibility() != View.VISIBLE ? text(row, R.id.headsign)
                    : text(flipper.getChildAt(0), R.id.view_flipper_text) + " [" + text(flipper.getChildAt(1), R.id.view_flipper_text) + "]";
            // Yields rows such as "P30 Norwood [Detour via Rundle St] 08:10 am !".
            rows.add(text(row, R.id.route) + " " + headsign + " " + text(row, R.id.time)
                    + (row.findViewById(R.id.trip_warning).getVisibility() == View.VISIBLE ? " !" : ""));
        }
        return rows;
    }

    /**
     * Returns the first on-screen departure row whose route text matches, or fails the test.
     */
    private static View row(ListView list, String route) {
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount() - list.getFooterViewsCount(); i++) {
            if (route.equals(text(list.getChildAt(i), R.id.route))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + route);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(String label) {
        click(host.activity().getWindow().getDecorView(), label);
    }

    /** Taps the view showing the label under root, as a user does: the clickable view holding it, or its list's item. */
    private static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        // Climbs from the text to the nearest view with a click listener, or stops at a list row,
        // because list rows take item clicks rather than listeners.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AbsListView list = (AbsListView) view.getParent();
            // The row's adapter position and id are passed as a real tap on that item would pass
            // them.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /**
     * Depth-first search; a hidden view hides its whole subtree, and the first match in child
     * order wins.
     */
    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The markers on the screen's map stand-in: "title rotation at position", the position of at it stands on (or null). */
    private List<String> markers(int mapId, LatLng... at) {
        // Rows read "title rotation at lat,lon": a marker without a content description prints
        // "null", and "at null" means no given position lies under it.
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) host.activity())
                .getSupportFragmentManager().findFragmentById(mapId);
        GoogleMap[] map = new GoogleMap[1];
        // The async callback fires only once the main looper is idled on the next line, so map[0]
        // is set before it is used.
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup frame = (ViewGroup) fragment.getView();
        List<String> markers = new ArrayList<>();
        // Markers are read as the ImageView children of the fragment's view.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View view = frame.getChildAt(i);
            if (view instanceof ImageView) {
                String place = null;
                for (LatLng position : at) {
                    Point p = map[0].getProjection().toScreenLocation(position);
                    // A marker stands at a position when its centre lies within 2 px of that
                    // position's screen point; if several positions qualify, the last one wins.
                    if (Math.hypot(p.x - (view.getLeft() + view.getRight()) / 2.0, p.y - (view.getTop() + view.getBottom()) / 2.0) < 2) {
                        place = String.format(Locale.ROOT, "%.4f,%.4f", position.latitude, position.longitude);
                    }
                }
                markers.add(view.getContentDescription() + " " + Math.round(view.getRotation()) + " at " + place);
            }
        }
        return markers;
    }

    /**
     * Calendar weekday, from SUNDAY=1 to SATURDAY=7.
     */
    private static int today() {
        return Calendar.getInstance(ADELAIDE).get(Calendar.DAY_OF_WEEK);
    }

    /** The scheduled departures at King William St Stop 1 (1234) on a service day, earlier ones included. */
    private static List<String> kingWilliam(int day, String p30) {
        // Example: on a Monday this gives 08:00 G10, 08:05 N20, p30, 09:25 G10, 05:00 pm G10,
        // 05:10 pm N20, 12:02 am G10. On a Tuesday the previous weekday's 12:02 am G10 also leads
        // the list. On a Sunday only p30 and the two 99W trips remain.
        boolean weekday = day >= Calendar.MONDAY && day <= Calendar.FRIDAY;
        List<String> rows = new ArrayList<>();
        if (day >= Calendar.TUESDAY && day <= Calendar.SATURDAY) rows.add("G10 Glenelg 12:02 am");
        if (weekday) rows.add("G10 Glenelg 08:00 am");
        if (day != Calendar.SUNDAY) rows.add("N20 Prospect 08:05 am");
        rows.add(p30);
        if (weekday) rows.add("G10 City 09:25 am");
        if (!weekday) rows.addAll(List.of("99W Glenelg 10:00 am", "99W Glenelg 02:00 pm"));
        if (weekday) rows.addAll(List.of("G10 Glenelg 05:00 pm", "N20 Prospect 05:10 pm", "G10 Glenelg 12:02 am"));
        return rows;
    }

    /** The countdown as shown for a departure that many minutes away. */
    private static String countdown(long minutes) {
        // Hours are rounded half up: 150 minutes gives 3, so "3 hrs", and 100 minutes gives 2, so
        // "2 hrs". From 1 to 99 minutes the text is in minutes ("1 min", "45 mins"), and 0 gives
        // "Now".
        long hours = minutes % 60 < 30 ? minutes / 60 : minutes / 60 + 1;
        return minutes == 0 ? "Now" : Math.abs(minutes) > 99 ? hours + (Math.abs(hours) == 1 ? " hr" : " hrs")
                : minutes + (Math.abs(minutes) == 1 ? " min" : " mins");
    }

    @Test
    public void nextTripsListTheServiceDayWithTripAlertsAndCountdowns() throws Exception {
        install();
        // The alert is keyed to the P30 08:10 trip, so only that row flips to the alert text and
        // shows "!".
        ContentValues alert = new ContentValues();
        alert.put("hash", "a1");
        alert.put("trip_id", "P30_0810");
        alert.put("header", "Detour via Rundle St");
        host.app.getContentResolver().insert(ServiceAlertProvider.contentUri, alert);

        // one route of the stop's four chosen: its trips only, with an offer to show them all
        Activity stop = openStop("1234", "King William St Stop 1", -34925000, 138600000, 4);
        assertRows(List.of("P30 Norwood [Detour via Rundle St] 08:10 am !"));
        // Each tap waits for its own reload through tapAndLoad, so the second tap never meets a
        // half-loaded list.
        tapAndLoad("Show all");
        tapAndLoad("Show earlier departures");
        assertRows(kingWilliam(today(), "P30 Norwood [Detour via Rundle St] 08:10 am !"));

        View p30 = row(stop.findViewById(R.id.trips), "P30");
        // 490 minutes after the service-day start is 08:10, the P30's time, and the value is whole
        // minutes from now. Either that value or one minute more is accepted, since the clock may
        // cross a minute between this line and the row's rendering.
        long minutes = (TimeUtils.serviceDayStart("Australia/Adelaide") + 490 * 60000L) / 60000 - System.currentTimeMillis() / 60000;
        // The countdown and "ago" texts are joined and trimmed, so whichever one is empty drops
        // out.
        String shown = (text(p30, R.id.countdown) + " " + text(p30, R.id.ago)).trim();
        assertTrue(shown, shown.equals(countdown(minutes)) || shown.equals(countdown(minutes + 1)));

        // Street View of the stop, and its accessibility details
        shadowOf(stop).clickMenuItem(R.id.action_streetview);
        Intent streetView = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, streetView.getAction());
        // The Street View URI carries the stop position in degrees, converted from the
        // micro-degree extras.
        assertEquals("google.streetview:cbll=-34.925,138.6", streetView.getDataString());
        shadowOf(stop).clickMenuItem(R.id.action_accessibility);
        Intent accessibility = shadowOf(host.app).getNextStartedActivity();
        assertEquals(stop.getString(R.string.view_accessibility_action), accessibility.getAction());
        assertEquals("1234", accessibility.getStringExtra("stopId"));
    }

    @Test
    public void theFavouriteButtonAddsTheStopOrRemovesItWithUndo() throws Exception {
        install();
        Activity stop = openStop("1234", "King William St Stop 1", -34925000, 138600000, 0);
        FloatingActionButton fab = stop.findViewById(R.id.fab);
        // The stop starts out as not a favourite.
        assertEquals(R.drawable.ic_favorite_off, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        // The add screen is handed the stop's id, name, suburb and position in degrees.
        Intent add = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AddFavouriteStopActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("1234 King William St Stop 1 Adelaide -34.925 138.6", add.getStringExtra("stopId") + " "
                + add.getStringExtra("stopName") + " " + add.getStringExtra("suburb") + " "
                + add.getDoubleExtra("lat", 0) + " " + add.getDoubleExtra("lon", 0));

        // saved there (its row as AddFavouriteStopActivity writes it), the stop is a favourite on coming back
        ContentValues favourite = new ContentValues();
        // This hash is the id later handed to GeofenceRemoveService when the favourite is deleted.
        favourite.put("stopid", "1234");
        favourite.put("hash", "favourite_1234");
        favourite.put("name", "King William St Stop 1");
        favourite.put("distance", 100);
        host.app.getContentResolver().insert(FavouriteStopProvider.contentUri, favourite);
        // Pause and resume make the screen see the newly inserted favourite row.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stop);
        // Trace: i=0 waits for on, then taps (removed); i=1 waits for off, then taps Undo; i=2
        // waits for on, then taps again; i=3 waits for off and does nothing.
        int[] icons = {R.drawable.ic_favorite_on, R.drawable.ic_favorite_off, R.drawable.ic_favorite_on, R.drawable.ic_favorite_off};
        for (int i = 0; i < icons.length; i++) {
            int icon = icons[i];
            assertTrue(host.run(() -> shadowOf(fab.getDrawable()).getCreatedFromResId() == icon, 5000));
            // removed, undone, removed again
            if (i == 1) {
                click("Undo");
            } else if (i < 3) {
                fab.performClick();
            }
        }
        // removed, the button adds it again
        fab.performClick();
        assertEquals(AddFavouriteStopActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // leaving the screen deletes it and its proximity fence
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
        // Stopping the screen with the favourite still removed is what deletes its row and starts
        // the fence removal. peekNextStartedService leaves the intent queued.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(stop);
        Intent fence = shadowOf(host.app).peekNextStartedService();
        assertEquals(GeofenceRemoveService.class.getName(), fence.getComponent().getClassName());
        assertEquals(List.of("favourite_1234"), fence.getStringArrayListExtra("ids"));
        assertTrue(host.run(() -> count(FavouriteStopProvider.contentUri) == 0, 5000));
    }

    @Test
    public void theServiceDayPagesByDayAndMovesBackWholeWeeksPastTheExpiry() throws Exception {
        install();
        // a week at Glenelg Interchange: a G10 to the City at 09:00 on weekdays; at weekends trips only end there
        openStop("4102", "Glenelg Interchange", -34979000, 138511000, 0);
        // Six taps from today cover seven days, and the list then holds one 09:00 G10 per weekday,
        // five in all.
        for (int day = 1; day < 7; day++) {
            tapAndLoad("Show the next day");
        }
        assertRows(Collections.nCopies(5, "G10 City 09:00 am"));

        // past an expiry of 10 January 2020, today's weekday of 3-9 January: its extra P30 at 07:00
        prefs().edit().putString("expiry", "2020-01-10").commit();
        openStop("1234", "King William St Stop 1", -34925000, 138600000, 0);
        List<String> expected = kingWilliam(today(), "P30 Norwood 08:10 am");
        // The 07:00 P30 is inserted after the previous day's 12:02 am G10 when the list starts
        // with it, and otherwise goes first.
        expected.add(expected.get(0).equals("G10 Glenelg 12:02 am") ? 1 : 0, "P30 Norwood 07:00 am");
        assertRows(expected);

        // past an expiry before the timetable starts: a day with no service
        prefs().edit().putString("expiry", "2019-12-31").commit();
        openStop("1234", "King William St Stop 1", -34925000, 138600000, 0);
        assertRows(List.of());
    }

    @Test
    public void aTripsStopsShowInOrderAndLeadToTheirNextTrips() throws Exception {
        install();
        openStop("1234", "King William St Stop 1", -34925000, 138600000, 0);
        // Tapping the P30 row opens TripActivity directly, with no options dialog in between.
        click("P30");
        assertTrue(host.run(() -> host.activity() instanceof TripActivity, 5000));
        Activity trip = host.activity();
        ListView stops = trip.findViewById(R.id.stops);
        // The trip has three stops, and the list is read once all three are bound.
        assertTrue(host.run(() -> stops.getChildCount() == 3, 5000));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < stops.getChildCount(); i++) {
            View row = stops.getChildAt(i);
            shown.add(text(row, R.id.name) + " " + text(row, R.id.identifier) + " " + text(row, R.id.time));
        }
        assertEquals(List.of("King William St Stop 1 Adelaide (#1234) 8:10 am", "Rundle Mall Stop 2 Adelaide (#1235) 8:13 am",
                "The Parade Stop 3 Norwood (#3101) 8:25 am"), shown);
        assertEquals("P30 - Norwood", text(trip.getWindow().getDecorView(), R.id.header_bar));
        // Trip markers carry no content description and no rotation, one on each stop.
        assertEquals(List.of("null 0 at -34.9250,138.6000", "null 0 at -34.9225,138.6040", "null 0 at -34.9205,138.6320"),
                markers(R.id.tripmap, KING_WILLIAM, RUNDLE_MALL, PARADE));

        // a prediction for one of its stops shows on the list; the prediction's own URI updates and deletes it
        ContentValues prediction = new ContentValues();
        prediction.put("stop_identifier", "1235");
        // 500 minutes is 08:20, against the 08:13 scheduled at Rundle Mall, hence "7 min late"
        // beneath it.
        prediction.put("predicted_departure", 500);
        Uri predicted = host.app.getContentResolver().insert(TripProvider.realtimeUri, prediction);
        assertTrue(host.run(() -> text(stops.getChildAt(1), R.id.time).equals("8:20 am\n7 min late"), 5000));
        // The URI returned by insert addresses the single prediction row, so update and delete
        // each report one row.
        assertEquals(1, host.app.getContentResolver().update(predicted, prediction, null, null));
        assertEquals(1, host.app.getContentResolver().delete(predicted, null, null));
        // the trip's view, alerts and realtime help answer
        assertEquals(List.of(3, 0, 0), List.of(count(TripProvider.depviewUri), count(TripProvider.alertsUri), count(TripProvider.realtimeHelpUri)));

        // the last stop's menu: its accessibility details, then its next trips, none as the trip ends there
        stops.getChildAt(2).findViewById(R.id.overflow).performClick();
        // Lets the popup menu show before its content view is read.
        host.step();
        click(shadowOf(host.app).getLatestPopupWindow().getContentView(), "Accessibility");
        Intent accessibility = shadowOf(host.app).getNextStartedActivity();
        assertEquals(trip.getString(R.string.view_accessibility_action), accessibility.getAction());
        assertEquals("3101", accessibility.getStringExtra("stopId"));
        // The menu is opened again because choosing Accessibility closed it.
        stops.getChildAt(2).findViewById(R.id.overflow).performClick();
        host.step();
        View menu = shadowOf(host.app).getLatestPopupWindow().getContentView();
        int requests = realtimeRequests();
        click(menu, "Next departures");
        assertTrue(host.run(() -> host.activity() instanceof StopNextTripsActivity, 5000));
        awaitLoad(requests);
        assertRows(List.of());
    }

    @Test
    public void aTrackedTripOffersFollowingItsVehicle() throws Exception {
        install();
        Activity stop = openStop("1234", "King William St Stop 1", -34925000, 138600000, 0);
        // the P30 is tracked, as a realtime prediction with its vehicle marks it
        ContentValues tracked = new ContentValues();
        // Marks the P30 08:10 departure as predicted and carrying vehicle V42, which is what shows
        // the realtime icon on its row.
        tracked.put("predicted", 1);
        tracked.put("vehicle_id", "V42");
        host.app.getContentResolver().update(DepartureProvider.departureUri, tracked, "trip_identifier='P30_0810'", null);
        ListView list = stop.findViewById(R.id.trips);
        assertTrue(host.run(() -> row(list, "P30").findViewById(R.id.realtime_icon).getVisibility() == View.VISIBLE, 5000));

        // the options open over the list, which pauses, and the choice comes back to it
        click("P30");
        host.forResult(StopNextTripsOptionsDialogActivity.class, dialog -> {
            View choices = dialog.getWindow().getDecorView();
            assertNotNull(find(choices, "Trip details"));
            click(choices, "Follow vehicle");
            assertTrue(dialog.isFinishing());
        });
        assertTrue(host.run(() -> host.activity() instanceof FollowVehicleActivity, 5000));
        // On this map each stop marker is titled with the stop's name.
        assertEquals(List.of("King William St Stop 1 0 at -34.9250,138.6000", "Rundle Mall Stop 2 0 at -34.9225,138.6040",
                "The Parade Stop 3 0 at -34.9205,138.6320"), markers(R.id.map, KING_WILLIAM, RUNDLE_MALL, PARADE));

        // the vehicle's rows come in, as the missing feed would write them: it shows, heading, and moves on
        LatLng first = new LatLng(-34.924, 138.602);
        LatLng next = new LatLng(-34.9226, 138.6045);
        vehicle(first, 90, "19:45");
        // Five markers means the three stops plus the vehicle: a rotated marker with no title and
        // a label showing the reported time.
        assertTrue(host.run(() -> markers(R.id.map).size() == 5, 5000));
        assertEquals(List.of("null 90 at -34.9240,138.6020", "19:45 0 at -34.9240,138.6020"), markers(R.id.map, first).subList(3, 5));
        vehicle(next, 45, "19:46");
        // Waits only for the label to show the new time; the markers are not yet expected at the
        // new position.
        assertTrue(host.run(() -> markers(R.id.map).contains("19:46 0 at null"), 5000));
        // Three seconds of idle time let the vehicle's markers move to the new position before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("null 45 at -34.9226,138.6045", "19:46 0 at -34.9226,138.6045"), markers(R.id.map, next).subList(3, 5));
    }

    /**
     * Inserts one report for vehicle V42, as the tracked trip's vehicle, at the given position,
     * heading and time.
     */
    private void vehicle(LatLng at, int heading, String reported) {
        ContentValues row = new ContentValues();
        row.put("vehicle_id", "V42");
        row.put("lat", at.latitude);
        row.put("lon", at.longitude);
        row.put("heading", heading);
        row.put("reported", reported);
        host.app.getContentResolver().insert(VehicleProvider.vehicleUri, row);
    }
}
