/*
 * Robolectric tests of MainSettingsActivity as the drawer opens it. open() seeds the preferences
 * so no update check or alert fetch is due, then launches the screen. row() scrolls the preference
 * list until the row with a given title is bound, and the tests click it or read its summary.
 * mail() unwraps the next started chooser into its ACTION_SEND intent and checks the recipient, or
 * returns null when nothing was started.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import info.nornevik.Host;
import info.nornevik.core.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Settings and feedback, on the settings screen as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Host host = new Host();
    /**
     * The same preferences file the app reads; each test seeds it or checks it directly.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("nornevikPrefs", 0);
    /**
     * Set by open(); row() searches this screen's settings fragment.
     */
    private MainSettingsActivity screen;

    /**
     * Clears the storage property set by the timetable test, so it cannot leak into other tests in
     * the same JVM.
     */
    @After
    public void noStorage() {
        System.clearProperty("firebase.storage.dir");
    }

    /** Opens the settings screen after an update that installed the timetable of 2026-01-01; no check is due. */
    private void open() {
        // Timestamps are in seconds. Setting lastCheck and lastAlertFetch to now keeps the screen
        // from starting a check on launch.
        long now = System.currentTimeMillis() / 1000;
        prefs.edit().putLong("lastCheck", now).putLong("lastAlertFetch", now)
                .putString("lastUpdate", "202601010000").putString("expiry", "2027-01-01").commit();
        screen = (MainSettingsActivity) host.launch(new Intent(host.app, MainSettingsActivity.class));
        // Lets the launch finish so the preference list is bound before rows are searched.
        host.step();
    }

    /** The row of the preference with this title, scrolled into view as a user scrolls to it. */
    private View row(String title) {
        RecyclerView list = ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment)).getListView();
        // Each position is scrolled to and the looper idled for 20 ms so the RecyclerView binds
        // it; only the children bound at that moment are searched.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView t = list.getChildAt(c).findViewById(android.R.id.title);
                // contentEquals compares against the CharSequence, so styled titles also match.
                if (t != null && title.contentEquals(t.getText())) {
                    return list.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String summary(String title) {
        return ((TextView) row(title).findViewById(android.R.id.summary)).getText().toString();
    }

    /** The mail the app handed to the chooser, or null if none was sent. */
    private Intent mail() {
        // Null here means the action started no activity, as the long press does while developer
        // mode is not on.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@nornevik.info"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void sevenTapsOnTheVersionToggleDeveloperMode() throws Exception {
        // The token is expected as the last line of the developer mail.
        prefs.edit().putString("fcmToken", "token-1").commit();
        open();
        assertEquals("1.0", summary("Version"));
        row("Version").performLongClick();
        assertNull(mail());
        // Six taps leave devMode unset; the seventh turns it on and stores 1.
        for (int i = 0; i < 6; i++) {
            row("Version").performClick();
        }
        assertFalse(prefs.contains("devMode"));
        row("Version").performClick();
        assertEquals("Developer mode on", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("devMode", 0));

        row("Version").performLongClick();
        Intent mail = mail();
        assertEquals("dev mode email", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("- Version: 1.0\n- Package: info.nornevik.adl.lite\n"));
        assertTrue(text, text.endsWith("\ntoken-1"));

        // Seven more taps turn it off, and off is stored as 2 rather than removing the key.
        for (int i = 0; i < 7; i++) {
            row("Version").performClick();
        }
        assertEquals("Developer mode off", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("devMode", 0));
        // With developer mode off, a long press sends no mail.
        row("Version").performLongClick();
        assertNull(mail());
    }

    @Test
    public void choicesAreSavedUnderTheKeysTheScreensRead() throws Exception {
        open();
        assertEquals("30 seconds", summary("Live times refresh"));
        row("Live times refresh").performClick();
        host.step();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third choice (index 2) is one minute: it is saved as 60000 ms and shown as "1
        // minute".
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        host.step();
        assertEquals(60000L, prefs.getLong("realTimeInterval", 0));
        assertEquals("1 minute", summary("Live times refresh"));

        // Each tap flips the stored boolean; the defaults passed to getBoolean are the opposite of
        // the expected value, so a missing key would fail.
        row("Map above departures").performClick();
        assertFalse(prefs.getBoolean("nextTripsMap", true));
        row("Map above departures").performClick();
        assertTrue(prefs.getBoolean("nextTripsMap", false));

        row("Rate this app").performClick();
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=info.nornevik.adl.lite", store.getDataString());
    }

    @Test
    public void longPressOnTheTimetableDownloadsItAgain() throws Exception {
        File storage = new File("target/storage");
        System.setProperty("firebase.storage.dir", storage.getAbsolutePath());
        // The published time is read from the same update JSON the download uses, so the test
        // follows whatever the sample files hold.
        String published = new JSONObject(new String(Files.readAllBytes(
                new File(storage, "adl/3/update").toPath()))).getString("time");
        open();
        assertEquals("202601010000", summary("Timetable"));

        row("Timetable").performLongClick();
        assertEquals("Fetching the latest timetable", ShadowToast.getTextOfLatestToast());
        // Polls up to 20 s until the timetable file exists and the summary shows the published
        // time.
        assertTrue(host.run(() -> new File(host.app.getFilesDir(), "transit.dat").exists()
                && published.equals(summary("Timetable")), 20000));
        assertEquals(published, prefs.getString("lastUpdate", ""));
    }

    @Test
    public void feedbackFromTheMenuMailsTheAppTimetableAndDeviceDetails() throws Exception {
        // A purchase of sku_no_ads, whose token is expected to appear as the "No Ads" line of the
        // mail.
        BillingClient.addTestPurchase(host.app, BillingClient.SkuType.INAPP,
                new Purchase("{\"productId\":\"sku_no_ads\",\"purchaseToken\":\"ads-token\"}", "signature"));
        open();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_feedback, 0);
        Intent mail = mail();
        assertEquals("Timetable app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String line : new String[] {"- Version: 1.0", "- Package: info.nornevik.adl.lite", "- Code: 1",
                "- Timetable: 202601010000", "- Expiry: 2027-01-01", "- Last alert fetch: ",
                "- Activity: info.nornevik.core.ui.MainSettingsActivity", "- Location Permission: false",
                "- Device: " + Build.DEVICE, "- Model: " + Build.MODEL, "- OS: " + Build.VERSION.SDK_INT,
                "- No Ads: ads-token", "- Unlimited Routes: false", "- Unlimited Stops: false"}) {
            // Each line must follow a newline, so it has to start a line of the mail. "Last alert
            // fetch" is checked by its prefix only, because its value depends on the time of the
            // run.
            assertTrue(line + " in\n" + text, text.contains("\n" + line));
        }
    }
}
