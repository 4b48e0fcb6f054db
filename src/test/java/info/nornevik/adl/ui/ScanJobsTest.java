/*
 * Drives the scan screen end to end under Robolectric. openScan stages the timetable, reaches the
 * scan screen through the settings drawer and declines zxing's install offer. scanned then hands a
 * result back through onActivityResult, as the scanner app would. One test checks that a stop's
 * address opens that stop's next trips. The other checks that other text, a cancelled scan or an
 * unknown stop only shows a toast and starts nothing.
 */
package info.nornevik.adl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;

import com.google.zxing.integration.android.IntentIntegrator;

import info.nornevik.Host;
import info.nornevik.adl.lite.R;
import info.nornevik.core.ui.MainSettingsActivity;
import info.nornevik.core.ui.StopNextTripsActivity;
import info.nornevik.core.util.TMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Scanning a stop's code, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private final Host host = new Host();

    @After
    public void noStorage() {
        // The storage directory is a JVM-wide system property, so it is cleared after each test to
        // keep it out of other tests in the same run.
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Stages the sample timetable (a main screen installs it), then opens the scan screen from the
     * drawer of the settings screen. No scanner app is installed, so zxing offers to install one.
     */
    private MainScanActivity openScan() throws Exception {
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        SharedPreferences prefs = host.app.getSharedPreferences("nornevikPrefs", 0);
        ((TMApplication) host.app).downloadUpdate(true);
        // Waits up to 20 seconds for the download to record a staged update before any screen is
        // opened.
        assertTrue(host.run(() -> !prefs.getString("lastUpdateStaging", "").isEmpty(), 20000));
        long now = System.currentTimeMillis() / 1000;
        // Both timestamps are in seconds and set to now; commit() writes them synchronously, so
        // they are in place before the settings screen starts.
        prefs.edit().putLong("lastCheck", now).putLong("lastAlertFetch", now).commit();

        Activity settings = host.launch(new Intent(host.app, MainSettingsActivity.class));
        ((NavigationView) settings.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_scan, 0);
        // The drawer action starts the scan screen through the main looper; one host step lets it
        // start and show its first dialog.
        host.step();
        assertTrue(host.activity() instanceof MainScanActivity);
        // With no scanner app installed, zxing's install offer is the latest dialog; declining it
        // with the negative button leaves the scan screen open.
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        assertEquals(IntentIntegrator.DEFAULT_TITLE, shadowOf(install).getTitle());
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return (MainScanActivity) host.activity();
    }

    /** The scanner app's answer: the text of the code, or no result when the scan was given up. */
    private void scanned(MainScanActivity scan, String text) {
        Intent result = null;
        if (text != null) {
            result = new Intent("com.google.zxing.client.android.SCAN");
            result.putExtra("SCAN_RESULT", text);
            result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        // The result goes straight to onActivityResult with zxing's request code; a null text
        // becomes RESULT_CANCELED with no intent, which the second test expects to be treated like
        // unreadable text.
        scan.onActivityResult(IntentIntegrator.REQUEST_CODE, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void aStopsCodeOpensItsNextTrips() throws Exception {
        MainScanActivity scan = openScan();
        // Pressing the scan button asks zxing again, so the install offer reappears and is
        // dismissed before the result is delivered.
        scan.findViewById(R.id.scan_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        scanned(scan, "http://www.adelaidemetro.com.au/stops/view/1234");
        // The extras must match the timetable's record of the stop whose id, 1234, ends the
        // scanned address.
        assertTrue(host.run(() -> host.activity() instanceof StopNextTripsActivity, 10000));
        Intent trips = host.activity().getIntent();
        assertEquals("1234", trips.getStringExtra("stopId"));
        assertEquals("King William St Stop 1", trips.getStringExtra("stopName"));
        assertEquals("Adelaide", trips.getStringExtra("suburb"));
        assertEquals(-34925000, trips.getDoubleExtra("lat", 0), 1);
    }

    @Test
    public void otherTextNoResultOrAnUnknownStopIsNotAStop() throws Exception {
        MainScanActivity scan = openScan();
        // some other text; no result; the address of a stop the timetable does not have
        for (String text : new String[] {"Glenelg tram timetable", null, "http://www.adelaidemetro.com.au/stops/view/99999"}) {
            // The toast record is reset for each text, so the wait below sees only this scan's
            // toast; the scan screen must stay on top and no activity may be started.
            ShadowToast.reset();
            scanned(scan, text);
            host.run(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals(text, "That code is not a stop code", ShadowToast.getTextOfLatestToast());
            assertSame(scan, host.activity());
            assertNull(shadowOf(host.app).getNextStartedActivity());
        }
    }
}
