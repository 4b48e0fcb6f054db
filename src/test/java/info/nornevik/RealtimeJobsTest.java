/*
 * Runs the app under Robolectric with its HTTP requests sent through proxy properties to a local
 * feed server, which serves journeys from a CSV file that the tests rewrite. setUp writes a
 * journey file with only its header, starts the server, sets the proxy and launches the app until
 * the map appears. The first test writes journeys offset from stop 8801's scheduled departures and
 * checks the departures view, the screen's labels, the refresh timer, provider updates, broken
 * feed JSON and following a vehicle. The second saves two favourite stops, moves a simulated GPS
 * in and out of one stop's radius, and checks notifications, predictions and the service's
 * shutdown.
 */
package info.nornevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import info.nornevik.adl.lite.R;
import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.provider.NextTripProvider;
import info.nornevik.core.service.GeofenceRemoveService;
import info.nornevik.core.service.StopNextTripsService;
import info.nornevik.core.ui.FollowVehicleActivity;
import info.nornevik.core.ui.MainMapActivity;
import info.nornevik.core.ui.StopNextTripsActivity;
import info.nornevik.core.ui.StopNextTripsOptionsDialogActivity;
import info.nornevik.core.util.TimeUtils;
import info.nornevik.stubs.realtime.RealtimeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Realtime predictions on the next-trips screen and proximity notifications, on the
 * sample timetable's Port Rd stops (8801, 8802: a trip every 20 minutes on every day) and on
 * journeys the feed's stand-in server serves, reached through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RealtimeJobsTest {
    /**
     * The feed file takes wall-clock times in the Adelaide zone, while departure rows hold epoch
     * milliseconds; this formatter converts one into the other.
     */
    private static final DateTimeFormatter HMS =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("Australia/Adelaide"));
    private Path journeys;
    private RealtimeServer feed;
    private Host host;

    @Before
    public void setUp() throws Exception {
        journeys = Files.createTempFile("journeys", ".csv");
        // Called with no fields, so the feed starts with no journeys at all.
        writeJourneys();
        // Port 0 lets the system pick a free port, which feed.port() then reports.
        feed = RealtimeServer.start(0, journeys);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        // A new Host per test clears the broadcast manager's receivers, creates the manifest's
        // providers and binds TransitService, all after the properties above are set.
        host = new Host();
        // the first run downloads and installs the sample timetable, then opens the map
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // Allows up to 60 seconds for the first run's timetable install; assertTrue fails if the
        // map never appears.
        assertTrue(host.run(() -> host.activity() instanceof MainMapActivity, 60000));
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties are cleared so later tests don't send HTTP to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        feed.stop();
        Files.delete(journeys);
    }

    /** Journeys as trip,stop,expected (epoch ms),monitored,driver. */
    private void writeJourneys(Object... fields) throws Exception {
        StringBuilder sb = new StringBuilder("trip,stop,expected,monitored,driver\n");
        // Five fields per journey. For example ("t1", "8801", ms, true, "D1") becomes
        // t1,8801,HH:mm:ss,true,D1, and a call with no fields leaves only the header.
        for (int i = 0; i < fields.length; i += 5) {
            // The third field is cast to Long, so it has to be passed as a long, such as ms(row,
            // 1) + 179000; an Integer would throw ClassCastException.
            sb.append(fields[i]).append(',').append(fields[i + 1]).append(',')
                    .append(HMS.format(Instant.ofEpochMilli((Long) fields[i + 2]))).append(',')
                    .append(fields[i + 3]).append(',').append(fields[i + 4]).append('\n');
        }
        Files.write(journeys, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Rows of a departures view: trip identifier, scheduled, departure, predicted, headsign. */
    private List<String[]> rows(Uri uri, String selection, String... args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] {"trip_identifier",
                "scheduled_departure", "departure", "predicted", "headsign"}, selection, args, "scheduled_departure")) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        }
        return rows;
    }

    private static long ms(String[] row, int column) {
        // The columns hold epoch milliseconds as text; a null cell makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(row[column]);
    }

    private String time(long ms) {
        // Uses the app's own formatter with the Adelaide zone and the device's 24-hour setting, so
        // expected texts follow the same format as the screen.
        return TimeUtils.formatTimeInZone(ms, "Australia/Adelaide", DateFormat.is24HourFormat(host.app));
    }

    private void idleFor(long seconds) {
        // Moves the main looper's clock forward, running whatever was posted for that span without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void nextTripsShowTheFeedsPredictionsAndRefreshThemEveryInterval() throws Exception {
        // A one-minute refresh interval; the later idleFor(58) and idleFor(3) fall on either side
        // of it.
        host.app.getSharedPreferences("nornevikPrefs", 0).edit().putLong("realTimeInterval", 60000).commit();
        Intent intent = new Intent(host.app, StopNextTripsActivity.class);
        intent.putExtra("stopId", "8801");
        intent.putExtra("stopName", "Port Rd Stop 20");
        intent.putExtra("suburb", "Woodville");
        intent.putExtra("lat", -34862000.0);
        intent.putExtra("lon", 138510000.0);
        host.launch(intent);
        // status and progress belong to the realtime helper fragment's view, not to the activity's
        // own layout.
        View helper = ((FragmentActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.realtime_helper).getView();
        View status = helper.findViewById(R.id.status);
        ProgressBar progress = helper.findViewById(R.id.progress);
        String noLiveTimes = host.app.getString(R.string.realtime_status);

        // the screen asks the feed once its departures are in; the feed has no journeys yet
        assertTrue(host.run(() -> status.getVisibility() == View.VISIBLE, 20000));
        assertTrue(host.screenText().contains(noLiveTimes));
        // the status line keeps clear of the favourite button
        int[] line = new int[2], fab = new int[2];
        status.getLocationOnScreen(line);
        host.activity().findViewById(R.id.fab).getLocationOnScreen(fab);
        assertTrue(line[0] + status.getWidth() <= fab[0]);
        String upcoming = "scheduled_departure >= ?";
        // Only departures from 90 seconds ahead are used, and the four earliest in scheduled order
        // become the cases; fewer than four rows would make get throw.
        List<String[]> next = rows(DepartureProvider.depviewUri, upcoming, String.valueOf(System.currentTimeMillis() + 90000));
        String[] late = next.get(0), unmonitored = next.get(1), noDriver = next.get(2), early = next.get(3);
        // Offsets from each scheduled time: late +179000, unmonitored +180000 but not monitored,
        // noDriver +240000 with an empty driver, and early -60000.
        writeJourneys(late[0], "8801", ms(late, 1) + 179000, true, "D1",
                unmonitored[0], "8801", ms(unmonitored, 1) + 180000, false, "D2",
                noDriver[0], "8801", ms(noDriver, 1) + 240000, true, "",
                early[0], "8801", ms(early, 1) - 60000, true, "D4",
                // the second stop's journey of a trip is not this stop's
                unmonitored[0], "8802", ms(unmonitored, 1) + 480000, true, "D2");

        // Tapping the status line asks the feed again at once.
        status.performClick();
        // once the predictions are in, the bar counts down to the next refresh
        assertTrue(host.run(() -> !progress.isIndeterminate()
                && host.screenText().contains(time(ms(early, 1)) + "\n1 min early"), 20000));
        // With predictions in, the status line hides and the countdown bar takes its place.
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the prediction is kept to its minute; journeys not monitored or without a driver are not predictions
        String[][] expected = {
            {late[0], late[1], String.valueOf(ms(late, 1) + 120000), "1"},
            {unmonitored[0], unmonitored[1], unmonitored[1], "0"},
            {noDriver[0], noDriver[1], noDriver[1], "0"},
            {early[0], early[1], String.valueOf(ms(early, 1) - 60000), "1"}};
        // Each expected row is trip, scheduled, departure and predicted. Late's 179000 ms, which
        // is 2 minutes 59 seconds, is cut to 120000, giving 2 mins late; early's -60000 is already
        // a whole minute.
        for (String[] row : expected) {
            // subList(0, 4) drops the headsign, and get(0) takes that trip's single row.
            assertEquals(Arrays.asList(row), Arrays.asList(rows(DepartureProvider.depviewUri, "trip_identifier = ?", row[0]).get(0)).subList(0, 4));
        }
        // each prediction keeps its vehicle, so neither evicts the other
        List<String> predictions = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(DepartureProvider.realtimeUri,
                new String[] {"trip_identifier", "vehicle_id"}, null, null, "vehicle_id")) {
            while (c.moveToNext()) {
                predictions.add(c.getString(0) + " " + c.getString(1));
            }
        }
        // Only the two monitored journeys with a driver, D1 and D4, become realtime rows, and
        // sorting by vehicle_id puts D1 first.
        assertEquals(Arrays.asList(late[0] + " D1", early[0] + " D4"), predictions);
        String screen = host.screenText();
        assertTrue(screen, screen.contains(time(ms(late, 1)) + "\n2 mins late"));
        assertTrue(screen, screen.contains(time(ms(unmonitored, 1)) + "\nScheduled time"));
        assertTrue(screen, screen.contains(time(ms(noDriver, 1)) + "\nScheduled time"));

        // the feed changes; the screen asks again when the refresh interval has run out
        writeJourneys(late[0], "8801", ms(late, 1) + 300000, true, "D1");
        // 58 seconds into the 60-second interval the old +120000 still stands; three more seconds
        // pass the minute, and the new +300000 shows as 5 mins late.
        idleFor(58);
        // A second of real run time with no goal, so that work already due can finish before the
        // check.
        host.run(() -> false, 1000);
        assertEquals(String.valueOf(ms(late, 1) + 120000), rows(DepartureProvider.depviewUri, "trip_identifier = ?", late[0]).get(0)[2]);
        idleFor(3);
        assertTrue(host.run(() -> host.screenText().contains(time(ms(late, 1)) + "\n5 mins late"), 20000));

        // predictions without a vehicle keep a row each; an update through a row's own URI reaches its departure
        ContentValues prediction = new ContentValues();
        prediction.put("trip_identifier", noDriver[0]);
        prediction.put("predicted_departure", ms(noDriver, 1) + 60000);
        // insert returns the new row's own URI, which the update below goes through.
        Uri noDriverPrediction = host.app.getContentResolver().insert(DepartureProvider.realtimeUri, prediction);
        prediction.put("trip_identifier", unmonitored[0]);
        prediction.put("predicted_departure", ms(unmonitored, 1) + 60000);
        host.app.getContentResolver().insert(DepartureProvider.realtimeUri, prediction);
        prediction.clear();
        prediction.put("predicted_departure", ms(noDriver, 1) + 240000);
        // An update through the row URI changes exactly that row, so the count is 1, and the
        // departure moves from +60000 to +240000.
        assertEquals(1, host.app.getContentResolver().update(noDriverPrediction, prediction, null, null));
        assertEquals(String.valueOf(ms(noDriver, 1) + 240000), rows(DepartureProvider.depviewUri, "trip_identifier = ?", noDriver[0]).get(0)[2]);

        // a feed answering broken JSON shows the status again on the next realtime request
        HttpServer broken = HttpServer.create(new InetSocketAddress(0), 0);
        broken.createContext("/", exchange -> {
            // The body stops partway through an object, so parsing it fails.
            byte[] body = "{\"StopMonitoringDelivery\":[{\"MonitoredStopVisit\":[{".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // Only the proxy port changes; the realtime server keeps running so tearDown can stop
            // it.
            System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
            // Broadcasting the realtime request intent makes the screen fetch without waiting for
            // the timer.
            host.app.sendBroadcast(new Intent(host.app.getString(R.string.realtime_request_intent)));
            assertTrue(host.run(() -> status.getVisibility() == View.VISIBLE, 20000));
            assertTrue(host.screenText().contains(noLiveTimes));
        } finally {
            // Stopped with no delay, and in finally, so a failed assertion still frees the port.
            broken.stop(0);
        }

        // a predicted row offers its trip's options; following the vehicle shows the trip's stops
        click(host.activity().findViewById(R.id.trips), time(ms(late, 1)) + "\n5 mins late");
        // forResult checks that the options dialog was the activity started, taps Follow vehicle,
        // then hands the dialog's result back to the next-trips screen and resumes it.
        host.forResult(StopNextTripsOptionsDialogActivity.class, dialog -> click(dialog.findViewById(R.id.options_list), "Follow vehicle"));
        assertTrue(host.run(() -> host.activity() instanceof FollowVehicleActivity, 5000));
        // The stop names appear as bracketed content descriptions, in order along the trip.
        assertTrue(host.run(() -> host.screenText().contains("[Port Rd Stop 20]\n[Port Rd Stop 22]\n[Port Rd Terminus]"), 5000));
    }

    /** Taps the list's row that shows the text. */
    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.text(list.getChildAt(i)).contains(text)) {
                // Only rows on screen are children, so adding the first visible position gives the
                // adapter position. If no visible row holds the text, an AssertionError is thrown.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private List<Notification> notifications(String stopId) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // A stop's notifications share its stop id as their group; stopId.equals skips
            // notifications with a null group.
            if (stopId.equals(n.getGroup())) {
                posted.add(n);
            }
        }
        return posted;
    }

    /** The lines of a stop's summary notification, or none. */
    private List<String> summary(String stopId) {
        for (Notification n : notifications(stopId)) {
            // Only the summary carries text lines, so other notifications are passed over.
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                List<String> texts = new ArrayList<>();
                // The first entry joins title and text, e.g. Home / Port Rd Stop 20, followed by
                // one entry per line; a size of 3 therefore means two trip lines.
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                for (CharSequence line : lines) {
                    texts.add(line.toString());
                }
                return texts;
            }
        }
        return new ArrayList<>();
    }

    private void favourite(String stopId, String name, String nick, double lat, double lon, int distance) {
        ContentValues values = new ContentValues();
        values.put("stopid", stopId);
        // favourite_ plus the stop id is the id that GeofenceRemoveService receives later in ids.
        values.put("hash", "favourite_" + stopId);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("name", name);
        values.put("suburb", "Woodville");
        values.put("nick", nick);
        // The proximity radius: 200 for 8801 and 100 for 8802.
        values.put("distance", distance);
        host.app.getContentResolver().insert(FavouriteStopProvider.contentUri, values);
    }

    /** The live worker threads of the next-trips services. */
    private static Set<Thread> workers() {
        // Matched by thread name; comparing against the set taken at the start keeps threads left
        // by earlier tests out of the check.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ServiceStartArguments")).collect(Collectors.toSet());
    }

    @Test
    public void enteringAFavouriteStopsFencePostsItsNextTripsAndLeavingRemovesThem() throws Exception {
        Set<Thread> earlier = workers();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The first fix is several kilometres from both stops, so neither is entered yet.
        shadowOf(gps).simulateLocation(at(-34.80, 138.60));
        favourite("8801", "Port Rd Stop 20", "Home", -34.862, 138.510, 200);
        favourite("8802", "Port Rd Stop 22", "", -34.858, 138.502, 100);
        // the add screen leaves the stop's map snapshot beside the favourite
        File snapshots = new File(host.app.getFilesDir(), "favouriteStops");
        snapshots.mkdir();
        Bitmap snapshot = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.rgb(0, 150, 136));
        try (FileOutputStream out = new FileOutputStream(new File(snapshots, "8801"))) {
            snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
        }

        // the system's boot broadcast puts the fences back
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The location listeners appear once the favourites' proximity watching is back.
        assertTrue(host.run(() -> !shadowOf(gps).getLocationUpdateListeners().isEmpty(), 20000));

        // About 20 m from 8801's point, so inside its 200 radius, while 8802 is around 450 m away
        // and outside its 100.
        shadowOf(gps).simulateLocation(at(-34.8621, 138.5102));
        assertTrue(host.run(() -> summary("8801").size() == 3, 20000));
        List<String[]> next = rows(NextTripProvider.depviewUri, "stop_id = ?", "8801");
        // Exactly two next trips are kept for the stop that was entered.
        assertEquals(2, next.size());
        assertEquals(Arrays.asList("Home / Port Rd Stop 20", time(ms(next.get(0), 1)) + " - H40 " + next.get(0)[4],
                time(ms(next.get(1), 1)) + " - H40 " + next.get(1)[4]), summary("8801"));

        // the feed now predicts the first trip 3 minutes late; the service asks it every minute
        writeJourneys(next.get(0)[0], "8801", ms(next.get(0), 1) + 180000, true, "D7",
                next.get(1)[0], "8801", ms(next.get(1), 1) + 60000, false, "D8");
        // 61 seconds passes the one-minute feed interval by a second.
        idleFor(61);
        // +180000 is exactly three minutes, so the line shows the predicted time as it is.
        String predictedLine = time(ms(next.get(0), 1) + 180000) + " - H40 " + next.get(0)[4];
        assertTrue(host.run(() -> summary("8801").contains(predictedLine), 20000));
        // Predicted is 1 for the monitored D7 journey and 0 for the unmonitored D8 one.
        assertEquals("1", rows(NextTripProvider.depviewUri, "trip_identifier = ?", next.get(0)[0]).get(0)[3]);
        assertEquals("0", rows(NextTripProvider.depviewUri, "trip_identifier = ?", next.get(1)[0]).get(0)[3]);
        // one summary, one stop entry and a notification a trip; none for the stop not entered
        assertEquals(4, notifications("8801").size());
        // the summary and the stop's entry have the stop's snapshot as their background (the summary's is recycled once posted)
        List<String> backgrounds = new ArrayList<>();
        for (Notification n : notifications("8801")) {
            Bitmap background = new NotificationCompat.WearableExtender(n).getBackground();
            if (background != null) {
                // A recycled bitmap adds only its width, while a live one adds its width and
                // centre pixel.
                backgrounds.add(background.getWidth() + (background.isRecycled() ? "" : " " + background.getPixel(300, 300)));
            }
        }
        // Sorting removes any dependence on posting order; "600" sorts before "600 " followed by
        // the colour.
        backgrounds.sort(null);
        assertEquals(Arrays.asList("600", "600 " + Color.rgb(0, 150, 136)), backgrounds);
        assertTrue(notifications("8802").isEmpty());
        // an updated prediction reaches the trip's departure
        ContentValues later = new ContentValues();
        later.put("predicted_departure", ms(next.get(0), 1) + 300000);
        // This update goes through a selection on the realtime URI rather than a row URI, and the
        // view still shows +300000.
        host.app.getContentResolver().update(NextTripProvider.realtimeUri, later, "trip_identifier = ?", new String[] {next.get(0)[0]});
        assertEquals(String.valueOf(ms(next.get(0), 1) + 300000), rows(NextTripProvider.depviewUri, "trip_identifier = ?", next.get(0)[0]).get(0)[2]);

        // leaving the fence removes the stop's notifications and trips
        shadowOf(gps).simulateLocation(at(-34.80, 138.60));
        // The check uses departureUri rather than the view, so the stop's stored trips themselves
        // must be gone.
        assertTrue(host.run(() -> notifications("8801").isEmpty()
                && rows(NextTripProvider.departureUri, "stop_id = ?", "8801").isEmpty(), 20000));
        // with no stop left the service stops, and its worker thread ends
        assertTrue(host.run(() -> earlier.containsAll(workers()), 5000));

        // the favourites list removes a favourite's fence; with both gone nothing watches the location
        for (String stopId : new String[] {"8801", "8802"}) {
            Intent remove = new Intent(host.app, GeofenceRemoveService.class);
            // The ids are the hash values written in favourite.
            remove.putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("favourite_" + stopId)));
            host.app.startService(remove);
        }
        // Once no listener is left, returning to the stop's position for a second posts nothing.
        assertTrue(host.run(() -> shadowOf(gps).getLocationUpdateListeners().isEmpty(), 20000));
        shadowOf(gps).simulateLocation(at(-34.8621, 138.5102));
        host.run(() -> false, 1000);
        assertTrue(notifications("8801").isEmpty());

        // a favourite notification's action tracks its stop again; with two stops on one route,
        // each stop's notifications open that stop
        for (String stopId : new String[] {"8801", "8802"}) {
            // Both starts share the same stopName, so only stopId tells the two stops apart.
            Intent start = new Intent(host.app, StopNextTripsService.class);
            start.putExtra("stopId", stopId);
            start.putExtra("stopName", "Port Rd");
            host.app.startService(start);
        }
        assertTrue(host.run(() -> summary("8801").size() == 3 && summary("8802").size() == 3, 20000));
        for (String stopId : new String[] {"8801", "8802"}) {
            for (Notification n : notifications(stopId)) {
                // Each notification's content intent carries its own stop's id, so a tap opens
                // that stop.
                assertEquals(stopId, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("stopId"));
            }
        }
    }
}
