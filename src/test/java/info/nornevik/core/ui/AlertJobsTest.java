/*
 * Checks alert sync and alert display end to end under Robolectric. Each test writes a JSON tree
 * to a temporary file named by the "firebase.database.file" system property, then delivers push
 * messages to the app's messaging service as explicit service intents. It then reads the alert
 * provider's rows back as one sorted string. The alert fixtures are built from `now`, so their
 * time windows are relative to when the test instance was made. The last test also installs the
 * sample timetable and checks which alerts the station and trip screens show and how their bars
 * and dialog respond to taps.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.Host;
import info.nornevik.core.R;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.util.TMApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Alert sync (push messages, AlertService, ServiceAlertProvider) and alert display. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    /**
     * TemporaryFolder makes fresh files for each test and deletes them afterwards, so database
     * content never carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    private final SharedPreferences prefs = host.app.getSharedPreferences("nornevikPrefs", 0);
    /**
     * Field initializers run in textual order, so `now` is set before the fixtures below use it;
     * declaring it after them would leave it 0 in their time windows.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** An alert as the database and the messages carry it; start and end in epoch seconds. */
    private String alert(String hash, long start, long end, String header, String url, String entities) {
        // The JSON is built by concatenation with no escaping, so header and url must hold no
        // quotes. `entities` is pasted in raw as array content, and the description is always the
        // header plus " today", which the dialog test expects. `hash` must stay the first field
        // because `database` slices it out by position.
        return "{\"hash\":\"" + hash + "\",\"start\":" + start + ",\"end\":" + end + ",\"header\":\"" + header
                + "\",\"description\":\"" + header + " today\",\"url\":\"" + url + "\",\"informedEntities\":[" + entities + "]}";
    }

    /** The database stand-in's content: these alerts under /alert/3/adl. */
    private void database(String... alerts) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String a : alerts) {
            // Index 9 is just past the leading {"hash":" prefix, so the substring up to the next
            // quote is the hash. For the "s1" alert this appends "s1":{...}, and a comma goes
            // before every entry but the first.
            sb.append(sb.length() > 0 ? "," : "").append('"').append(a.substring(9, a.indexOf('"', 9))).append("\":").append(a);
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), ("{\"alert\":{\"3\":{\"adl\":{" + sb + "}}}}").getBytes(StandardCharsets.UTF_8));
        // Each call writes a new file and repoints the property, so a later call replaces what the
        // next sync reads (as the second database call in the sync test does).
        System.setProperty("firebase.database.file", f.getPath());
    }

    /** A push message, as the system delivers it to the app's messaging service. */
    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName());
        // resolveService returns null when no service handles the action, so this line throws and
        // the test stops early if the manifest lacks the messaging service.
        intent.setComponent(host.app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName());
        // `data` is read as key/value pairs. push("type", "alert", "hash", "g1") gives extras
        // type=alert and hash=g1, while an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.app.startService(intent);
    }

    /** The stored rows, one per informed entity, as "hash stop/route/trip/global". */
    private String rows() {
        List<String> rows = new ArrayList<>();
        // No selection is given, so every stored row comes back, one per informed entity.
        try (Cursor c = host.app.getContentResolver().query(ServiceAlertProvider.allAlertsUri,
                new String[] {"hash", "stop_id", "route_id", "trip_id", "global"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + "/" + c.getString(2) + "/" + c.getString(3) + "/" + c.getInt(4));
            }
        }
        // Natural sorting makes the result independent of the provider's row order, and toString
        // gives the "[a, b]" form the tests compare against.
        rows.sort(null);
        return rows.toString();
    }

    private void await(String expected) throws Exception {
        // The result of host.run is ignored, and the assertEquals after it reports expected
        // against actual rows when they never match.
        host.run(() -> rows().equals(expected), 5000);
        assertEquals(expected, rows());
    }

    private final String stop = alert("s1", now - 60, now + 3600, "Stop moved", "", "{\"stopId\":\"1001\"},{\"stopId\":\"1002\"}");
    private final String route = alert("r1", now - 60, now + 3600, "Detour", "http://example.com/r1", "{\"routeId\":\"W1\"}");
    /**
     * Start and end are both 0, yet the display test expects this alert shown.
     */
    private final String global = alert("g1", 0, 0, "Strike", "", "{\"global\":1}");
    /**
     * It ended an hour before `now` and `future` starts an hour after it. Both are still stored as
     * rows, but no screen shows them.
     */
    private final String expired = alert("x1", now - 7200, now - 3600, "Was closed", "", "{\"stopId\":\"1000\"}");
    private final String future = alert("f1", now + 3600, now + 7200, "Lift works", "", "{\"stopId\":\"1001\"}");
    /**
     * Its tripId matches the tripIdentifier extra of the trip screen in the display test.
     */
    private final String trip = alert("t1", now - 60, now + 3600, "Trip cancelled", "", "{\"tripId\":\"H40-0400\"}");

    @Test
    public void alertMessagesSyncFetchStoreAndRemove() throws Exception {
        // The full sync stores every alert, including the expired x1, and the stop alert gives two
        // rows.
        database(stop, route, expired);
        push("type", "alert");
        await("[r1 /W1//0, s1 1001///0, s1 1002///0, x1 1000///0]");

        // one alert fetched again, after the database got it
        database(stop, route, expired, global);
        // A fetch message names one hash, and g1 is added from the rewritten database without
        // touching the other rows.
        push("type", "alert", "hash", "g1", "flag", "fetch");
        await("[g1 ///1, r1 /W1//0, s1 1001///0, s1 1002///0, x1 1000///0]");
        // Removing s1 deletes both of its rows.
        push("type", "alert", "hash", "s1", "flag", "remove");
        await("[g1 ///1, r1 /W1//0, x1 1000///0]");
        // An alert carried inside the message is stored without any database read, since t1 was
        // never written to the file.
        push("type", "alert", "alert", trip);
        await("[g1 ///1, r1 /W1//0, t1 //H40-0400/0, x1 1000///0]");
        // a full sync replaces everything with the database's alerts
        push("type", "alert");
        // t1 disappears because the database lacks it, and s1 returns because the database still
        // holds it.
        await("[g1 ///1, r1 /W1//0, s1 1001///0, s1 1002///0, x1 1000///0]");
    }

    @Test
    public void updateMessagesDownloadTheTimetable() throws Exception {
        // The update read below comes from target/storage/adl/3/update under this directory.
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        File staging = new File(host.app.getFilesDir(), "transit.dat.staging");
        push("type", "update");
        assertTrue(host.run(() -> staging.exists() && !prefs.getString("lastUpdateStaging", "").isEmpty(), 10000));

        String update = new String(Files.readAllBytes(new File("target/storage/adl/3/update").toPath()), StandardCharsets.UTF_8);
        // The regex matches "time":"<digits>" and swaps in a larger time followed by "rv":2. The
        // message then carries that update, which should land in lastUpdateStaging and in the
        // review preference.
        push("type", "update", "msg", update.replaceAll("\"time\":\"\\d+\"", "\"time\":\"209912310000\",\"rv\":2"));
        assertTrue(host.run(() -> prefs.getString("lastUpdateStaging", "").equals("209912310000"), 10000));
        assertEquals(2, prefs.getInt("review", 0));
    }

    @Test
    public void screensShowTheAlertsThatApply() throws Exception {
        // the sample timetable installed, and the alerts synced, by the first main screen
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        ((TMApplication) host.app).downloadUpdate(true);
        assertTrue(host.run(() -> !prefs.getString("lastUpdateStaging", "").isEmpty(), 10000));
        // Written before the main screen opens so that the sync it starts reads all six alerts.
        database(stop, route, global, expired, future, trip);
        host.launch(new Intent(host.app, MainStopsActivity.class));
        // Storage does not filter by time, so f1 and x1 are stored too.
        await("[f1 1001///0, g1 ///1, r1 /W1//0, s1 1001///0, s1 1002///0, t1 //H40-0400/0, x1 1000///0]");

        // the station's next trips (as a route's stop list opens them): its platforms' alert, once, its
        // route's and the global one; not the expired, the future or the trip's
        Intent station = new Intent(host.app, StopNextTripsActivity.class)
                .putExtra("id", 1).putExtra("stopId", "1000").putExtra("stopName", "City Station").putExtra("suburb", "Adelaide");
        Activity screen = host.launch(station);
        View bar = screen.findViewById(R.id.alert_bar);
        // The stop alert covers both platforms 1001 and 1002 yet is counted once, giving three
        // alerts and the generic header.
        assertTrue(host.run(() -> bar.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Service alert", ((TextView) bar.findViewById(R.id.alert_header)).getText().toString());

        bar.performClick();
        // Stepping lets the click's started activity come to the top.
        host.step();
        Activity dialog = host.activity();
        assertTrue(dialog instanceof AlertDialogActivity);
        ListView list = dialog.findViewById(R.id.alert_list);
        host.run(() -> list.getChildCount() == 3, 5000);
        assertEquals("Service alert\nDetour\nDetour today\nStop moved\nStop moved today\nStrike\nStrike today\n", host.screenText());

        // Item 0 is Detour, whose url opens an ACTION_VIEW intent.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/r1", view.getDataString());
        // Item 1 is Stop moved, whose url is empty, so a toast appears instead.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("There is no more information for this alert", ShadowToast.getTextOfLatestToast());

        // the trip's screen, once the global alert is withdrawn: the trip's own alert
        push("type", "alert", "hash", "g1", "flag", "remove");
        await("[f1 1001///0, r1 /W1//0, s1 1001///0, s1 1002///0, t1 //H40-0400/0, x1 1000///0]");
        Intent tripScreen = new Intent(host.app, TripActivity.class).putExtra("tripId", 88000).putExtra("route", "H40")
                .putExtra("headsign", "Port Adelaide").putExtra("tripIdentifier", "H40-0400").putExtra("stopSequence", 1);
        screen = host.launch(tripScreen);
        View tripBar = screen.findViewById(R.id.alert_bar);
        assertTrue(host.run(() -> tripBar.getVisibility() == View.VISIBLE, 10000));
        assertTrue(host.screenText().contains("Trip cancelled\nDismiss\n"));
        tripBar.findViewById(R.id.dismiss).performClick();
        // The bar hides at once on the click, without stepping the looper.
        assertEquals(View.GONE, tripBar.getVisibility());
    }
}
