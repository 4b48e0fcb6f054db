/*
 * Exercises TransitService through the Messenger binding a screen uses. stage downloads the
 * timetable into transit.dat.staging, bind hands the service's binder to Robolectric's
 * bindService, and send posts a numbered request and waits for its reply on the main looper.
 * install chains the three, so most tests start from an installed timetable. The tests cover when
 * the staged file becomes the live one, how openLibrary refuses bad files, the area and name
 * searches, which requests close the timetable, departures around midnight and the stops of one
 * trip.
 */
package info.nornevik.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.TimeUtils;
import info.nornevik.core.util.TripDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TransitServiceTest {
    private final TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    /**
     * Replies land on a main-looper handler; Message.obtain(msg) copies each one because the
     * looper recycles the original once handleMessage returns.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });
    /**
     * Set by the connection callback in bind, so send must not be called before bind has run.
     */
    private Messenger service;

    /**
     * Polls up to 500 times, each time running what is queued on the main looper and sleeping 10
     * ms, which gives up after about five seconds of sleep. The final check turns a timeout into a
     * failed assertion instead of a silent return.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Has the storage stand-in's sample timetable downloaded to transit.dat.staging (file, then prefs). */
    private File stage() throws Exception {
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        app.downloadUpdate(true);
        File staging = new File(app.getFilesDir(), "transit.dat.staging");
        SharedPreferences prefs = app.getSharedPreferences("nornevikPrefs", 0);
        // Both conditions are needed because the file is written before the prefs record the
        // staged update, and callers rely on both.
        await(() -> staging.exists() && !prefs.getString("lastUpdateStaging", "").isEmpty());
        return staging;
    }

    /** Binds TransitService the way the host binds it for a screen. */
    private void bind() throws Exception {
        Intent intent = new Intent(app, TransitService.class);
        // The service is built by hand and its binder registered with the shadow application, so
        // bindService below hands that binder to the connection instead of starting a service.
        IBinder binder = Robolectric.buildService(TransitService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransitService.class), binder);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                service = new Messenger(b);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so await idles it until the
        // messenger is set.
        await(() -> service != null);
    }

    private Message send(int what, int arg1, Bundle data) throws Exception {
        // arg2 is always 0; arg1 carries a request's numeric argument, such as the trip 101 or the
        // value 6 in the tests below.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.setData(data);
        msg.replyTo = replyTo;
        // Clearing first means replies.get(0) answers this message, and its what must echo the
        // request's.
        replies.clear();
        service.send(msg);
        await(() -> !replies.isEmpty());
        assertEquals(what, replies.get(0).what);
        return replies.get(0);
    }

    private static Bundle bundle(String key, Object value) {
        Bundle b = new Bundle();
        // Only Boolean and String values are handled: any other type fails the String cast, while
        // null is stored as a null String.
        if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
        else b.putString(key, (String) value);
        return b;
    }

    /** Stages the sample timetable and installs it by a top-level request, as a main screen does. */
    private void install() throws Exception {
        stage();
        bind();
        // Request 28 with topLevelRequest set is what moves the staged file into place, as the
        // first test shows.
        send(28, 0, bundle("topLevelRequest", true));
    }

    @Test
    public void timetableIsInstalledOnlyByATopLevelRequest() throws Exception {
        File staging = stage();
        long size = staging.length();
        File live = new File(app.getFilesDir(), "transit.dat");
        bind();

        // Request 26 carries no top-level flag; it leaves the staged file alone and creates no
        // live file.
        send(26, 0, new Bundle());
        assertTrue(staging.exists());
        assertFalse(live.exists());

        send(28, 0, bundle("topLevelRequest", true));
        assertFalse(staging.exists());
        assertEquals(size, live.length());
        SharedPreferences prefs = app.getSharedPreferences("nornevikPrefs", 0);
        assertEquals(size, prefs.getLong("fileSize", 0));
        // The differing defaults, "?" against "", keep the check from passing when both keys are
        // absent; lastUpdate below is checked the same way.
        assertEquals(prefs.getString("expiryStaging", "?"), prefs.getString("expiry", ""));
        assertTrue(prefs.getString("expiry", "").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(prefs.getString("lastUpdateStaging", "?"), prefs.getString("lastUpdate", ""));

        // the next request opens the new file, which records its agencies
        send(26, 0, new Bundle());
        assertEquals("1,2,3", prefs.getString("agenciesIds", ""));
        assertEquals("CB,EC,MT", prefs.getString("agenciesIdents", ""));
    }

    @Test
    public void openLibraryRefusesAMissingWrongSizeOrNonDatabaseFile() throws Exception {
        File file = stage();
        TransitService transit = Robolectric.buildService(TransitService.class).create().get();
        File junk = new File(app.getFilesDir(), "junk.dat");
        // The junk file has the staged file's exact length in zero bytes, so it matches on size
        // and differs only in content.
        Files.write(junk.toPath(), new byte[(int) file.length()]);

        // A missing path gives -2, and a size one byte short of the real length gives -3.
        assertEquals(-2, transit.openLibrary(file.getPath() + ".missing", file.length()));
        assertEquals(-3, transit.openLibrary(file.getPath(), file.length() - 1));
        assertEquals(-1026, transit.openLibrary(junk.getPath(), junk.length()));
        // Until an open succeeds, queries throw IllegalStateException instead of reading.
        try {
            transit.findAllSuburbs();
            throw new AssertionError("query before open");
        } catch (IllegalStateException expected) {
        }
        // With the right path and length, opening returns 0, and the timetable answers queries
        // until shutdownLibrary.
        assertEquals(0, transit.openLibrary(file.getPath(), file.length()));
        assertEquals(6, transit.findAllSuburbs().length);
        assertEquals(0, transit.shutdownLibrary());
        assertTrue(transit.stringFromJNI().startsWith("native-lib"));
    }

    @Test
    public void stopsInAnAreaListStationsWithTheirPlatforms() throws Exception {
        install();
        Bundle area = new Bundle();
        // The bounds are whole numbers, and the reply echoes them in its data, checked here for
        // elon.
        area.putInt("slat", -34930000);
        area.putInt("nlat", -34915000);
        area.putInt("wlon", 138590000);
        area.putInt("elon", 138610000);
        Message reply = send(1, 0, area);
        assertEquals(138610000, reply.getData().getInt("elon"));

        Stop[] stops = (Stop[]) reply.obj;
        // Three entries come back: City Station, then stops 1234 and 1235. The station is marked
        // by isStation 1 and carries a references array, while platforms 1001 and 1002 are not
        // listed on their own.
        assertEquals(3, stops.length);
        Stop station = stops[0];
        assertEquals("City Station", station.name);
        assertEquals("1000", station.stopId);
        assertEquals("Adelaide", station.suburb);
        assertEquals(1, station.isStation);
        assertArrayEquals(new int[] {2, 3}, station.references);
        assertArrayEquals(new int[] {5}, station.routes);
        assertEquals(-34.921, station.getPosition().latitude, 1e-9);
        Stop kingWilliam = stops[1];
        assertEquals("1234", kingWilliam.stopId);
        assertEquals(0, kingWilliam.isStation);
        assertArrayEquals(new int[] {1, 2, 3, 4}, kingWilliam.routes);
        assertEquals(138600000, kingWilliam.lon, 0);
        assertEquals("1235", stops[2].stopId);
    }

    @Test
    public void stopSearchIgnoresCase() throws Exception {
        install();
        // Upper-case STATION matches names in any case; columns 5, 3 and 4 hold suburb, name and
        // stop id, as the expected strings show.
        Cursor c = (Cursor) send(15, 0, bundle("query", "STATION")).obj;
        List<String> found = new ArrayList<>();
        while (c.moveToNext()) {
            found.add(c.getString(5) + "/" + c.getString(3) + "/" + c.getString(4));
        }
        assertEquals(List.of("Adelaide/City Station Platform 1/1001", "Adelaide/City Station Platform 2/1002",
                "Woodville/Woodville Station/5101"), found);

        // The lower-case query finds exactly one row, stop 1235.
        c = (Cursor) send(15, 0, bundle("query", "rundle")).obj;
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("1235", c.getString(4));
        assertEquals(2, c.getInt(6));
        assertEquals(-34922500, c.getDouble(7), 0);
    }

    @Test
    public void requestsWithoutTheirStopOrSuburbNameShutTheTimetable() throws Exception {
        install();
        // A second service instance is only a probe: after each request its findAllSuburbs must
        // throw, which shows that the request left the timetable closed.
        TransitService transit = Robolectric.buildService(TransitService.class).create().get();
        // 10 looks up a stop by id, 9 by name, 4 lists suburb 6's stops under the name it is given
        for (int what : new int[] {10, 9, 4}) {
            Message reply = send(what, 6, new Bundle());
            // Request 4 still answers, with a four-row cursor, before the timetable is closed.
            if (what == 4) {
                assertEquals(4, ((Cursor) reply.obj).getCount());
            }
            try {
                transit.findAllSuburbs();
                throw new AssertionError("timetable left open by " + what);
            } catch (IllegalStateException expected) {
            }
        }
    }

    /** The departures of stop 1234 on a service day, as "route minutes" (minutes from its midnight). */
    private List<String> departures(int year, int month, int day, int routeId) throws Exception {
        // clear() zeroes the time fields and set takes a zero-based month, hence month - 1, so cal
        // is midnight of that day in Adelaide's time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Australia/Adelaide"));
        cal.clear();
        cal.set(year, month - 1, day);
        Calendar prevCal = (Calendar) cal.clone();
        prevCal.add(Calendar.DATE, -1);
        Bundle data = new Bundle();
        data.putString("stopId", "1234");
        data.putInt("routeId", routeId);
        data.putInt("day", TimeUtils.toDateInt(cal));
        // The day before is sent as well, so Friday's trip at 1442 minutes shows on Saturday as
        // 1442 - 1440 = 2.
        data.putInt("dayBefore", TimeUtils.toDateInt(prevCal));
        data.putByte("dayOfWeek", TimeUtils.dayOfWeekBit(cal));
        data.putByte("dayBeforeOfWeek", TimeUtils.dayOfWeekBit(prevCal));
        data.putInt("offset", 0);
        data.putBoolean("earlier", true);
        // midnight is sent in milliseconds and is also the base for the minutes computed below.
        data.putLong("midnight", cal.getTimeInMillis());
        Message reply = send(5, 0, data);
        assertEquals("1234", reply.getData().getString("stopId"));

        List<String> found = new ArrayList<>();
        for (TripDep dep : (TripDep[]) reply.obj) {
            // The reply array can hold null slots, and these are skipped.
            if (dep != null) {
                assertEquals("King William St Stop 1", dep.stopName);
                // A departure at 08:00 gives 8 × 3,600,000 ms / 60000 = 480, the first G10 on
                // Monday; values past 1440 fall after midnight.
                found.add(dep.routeShortName + " " + (dep.depTime - cal.getTimeInMillis()) / 60000);
            }
        }
        return found;
    }

    @Test
    public void nextTripsFollowTheServiceDay() throws Exception {
        install();
        // Monday: the weekday trips, the last one leaving after midnight; no weekend route
        assertEquals(List.of("G10 480", "N20 485", "P30 490", "G10 565", "G10 1020", "N20 1030", "G10 1442"),
                departures(2026, 3, 2, 0));
        // With routeId 1 only the G10 departures remain, the one after midnight included.
        assertEquals(List.of("G10 480", "G10 565", "G10 1020", "G10 1442"), departures(2026, 3, 2, 1));
        // Saturday: Friday's late trip just after midnight, then Saturday's own trips
        assertEquals(List.of("G10 2", "N20 485", "P30 490", "99W 600", "99W 840"), departures(2026, 3, 7, 0));
        // Sunday: no weekday trips
        assertEquals(List.of("P30 490", "99W 600", "99W 840"), departures(2026, 3, 8, 0));
    }

    @Test
    public void tripStopsComeInOrder() throws Exception {
        install();
        // arg1 carries trip 101, and the reply echoes it in its own arg1.
        Message reply = send(11, 101, new Bundle());
        assertEquals(101, reply.arg1);
        Stop[] stops = (Stop[]) reply.obj;
        assertNotNull(stops);
        String[] ids = new String[stops.length];
        int[] times = new int[stops.length];
        for (int i = 0; i < stops.length; i++) {
            // Each stop's sequence equals its index, so the array is already in trip order; times
            // are minutes from midnight, e.g. 480 at stop 1234, as in the Monday departures.
            assertEquals(i, stops[i].sequence);
            ids[i] = stops[i].stopId;
            times[i] = stops[i].time;
        }
        assertArrayEquals(new String[] {"1235", "1234", "4101", "4102"}, ids);
        assertArrayEquals(new int[] {478, 480, 500, 505}, times);
        assertEquals("Glenelg", stops[3].suburb);
    }
}
