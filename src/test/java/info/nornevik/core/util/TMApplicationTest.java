/*
 * Robolectric tests of the application class. One test checks that startup yields a Firebase user
 * id, logs the messaging and ads setup, and writes a status record to the realtime database. The
 * other tests cover downloading a timetable update. Each publishes a zip and an update file under
 * a temporary folder and points the firebase.storage.dir system property at it. It then calls
 * downloadUpdate(true) and pumps the main looper through await until a broadcast or a log line
 * shows the outcome. Results are checked in the files dir and the nornevikPrefs shared
 * preferences.
 */
package info.nornevik.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TMApplicationTest {
    /**
     * A fresh folder for each test. publish creates storage/adl/3 inside it with newFolder, which
     * throws if that folder already exists, so publish can run only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application Robolectric created for this test; its onCreate has already run before any
     * test body, so startup effects are already logged or queued on the main looper.
     */
    private final TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times. Each round runs the work queued on the main looper and then sleeps 10
     * ms, giving background work about five seconds. The condition is checked once more after the
     * loop, so a success on the last round still passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * True when any message logged under the tag contains the text; the tests use it to see what
     * the app and its libraries logged.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startSignsInSubscribesAndPushesStatus() throws Exception {
        // Runs the work startup posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        String uid = app.getFirebaseUserId();
        assertNotNull(uid);
        assertTrue(logged("FirebaseMessaging", "adl_3"));
        // the ads SDK starts with the app's AdMob id
        assertTrue(logged("Ads", "initialized ca-app-pub-3940256099942544~3347511713"));

        // Filled from inside the anonymous listener, which can add to a final list but not assign
        // a local.
        final List<Map<?, ?>> status = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("status/adl/3/" + uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        status.add(snapshot.getValue(Map.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The test relies on onDataChange arriving through the main looper; without this idle the
        // list stays empty and status.get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        // Before any update, the record shows lite as true and last_update as an empty string.
        assertEquals(Boolean.TRUE, status.get(0).get("lite"));
        assertEquals("", status.get(0).get("last_update"));
    }

    /** Publishes a zip holding transit.dat and an update file naming it, with the size given. */
    private byte[] publish(int sizeDelta) throws Exception {
        File dir = tmp.newFolder("storage", "adl", "3");
        byte[] timetable = "timetable".getBytes(StandardCharsets.UTF_8);
        // The zip holds only transit.dat, whose bytes are the UTF-8 word timetable, so the staged
        // file can later be compared as text.
        File zip = new File(dir, "tt_20261201.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("transit.dat"));
            out.write(timetable);
            out.closeEntry();
        }
        // The size field is the real zip length plus sizeDelta: 0 makes it match, while 1 claims
        // one byte more than the file has, which the app must refuse.
        String update = "{\"file\":\"tt_20261201.zip\",\n\"size\":" + (zip.length() + sizeDelta)
                + ",\"expiry\":\"2027-06-30\",\"time\":\"20261201\"}";
        Files.write(new File(dir, "update").toPath(), update.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.storage.dir", tmp.getRoot() + "/storage");
        return timetable;
    }

    @Test
    public void downloadUpdateStagesTheTimetable() throws Exception {
        byte[] timetable = publish(0);
        final List<Integer> statuses = new ArrayList<>();
        // Records the status extra of every local TT_UPDATE broadcast in arrival order, or 0 when
        // the extra is missing.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("info.nornevik.adl.lite.TT_UPDATE"));

        app.downloadUpdate(true);
        await(() -> statuses.contains(7));

        // The first broadcast must carry 6, a 5 must come at some point, and the wait above ends
        // on a 7.
        assertEquals(6, (int) statuses.get(0));
        assertTrue(statuses.contains(5));
        // The timetable goes to a staging file beside the app's files, and its text must equal the
        // zip entry's.
        File staging = new File(app.getFilesDir(), "transit.dat.staging");
        assertEquals(new String(timetable, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(staging.toPath()), StandardCharsets.UTF_8));
        SharedPreferences prefs = app.getSharedPreferences("nornevikPrefs", 0);
        // The staging keys hold the expiry and time fields of the update file; lastCheck must be
        // set above 0 by the forced download.
        assertEquals("2027-06-30", prefs.getString("expiryStaging", ""));
        assertEquals("20261201", prefs.getString("lastUpdateStaging", ""));
        assertTrue(prefs.getLong("lastCheck", 0) > 0);
    }

    @Test
    public void zipOfAnotherSizeIsRefused() throws Exception {
        publish(1);
        app.downloadUpdate(true);
        // Waits for the analytics failure line naming the size error, then checks that nothing was
        // staged.
        await(() -> logged("FirebaseAnalytics", "fetch_tt_fail error=size does not match"));
        assertFalse(new File(app.getFilesDir(), "transit.dat.staging").exists());
        // A refused zip leaves behind neither a staging file nor a staging date in the
        // preferences.
        assertEquals("", app.getSharedPreferences("nornevikPrefs", 0).getString("lastUpdateStaging", ""));
    }

    @Test
    public void corruptTimetableEntryIsNotStaged() throws Exception {
        publish(0);
        // the entry's CRC in its data descriptor no longer matches: reading transit.dat fails at its end
        File zip = new File(tmp.getRoot(), "storage/adl/3/tt_20261201.zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The loop stops four bytes short of the end so bytes[i + 4] stays in range. Each match of
        // the descriptor signature (P, K, 7, 8) gets the low bit of its first CRC byte flipped.
        for (int i = 0; i + 4 < bytes.length; i++) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 7 && bytes[i + 3] == 8) bytes[i + 4] ^= 1;
        }
        Files.write(zip.toPath(), bytes);
        app.downloadUpdate(true);
        // Waits for the unpack failure line, then checks that, as with a bad size, nothing was
        // staged.
        await(() -> logged("FirebaseAnalytics", "fetch_tt_fail error=unpack failed"));
        assertFalse(new File(app.getFilesDir(), "transit.dat.staging").exists());
        assertEquals("", app.getSharedPreferences("nornevikPrefs", 0).getString("lastUpdateStaging", ""));
    }
}
