/*
 * Exercises the navigation drawer, the toolbar menu, the checks made on resume and in-app
 * purchases on the main screens, after installing the sample timetable from target/storage.
 * `install` waits for lastUpdateStaging, and `open` starts the launcher intent and returns
 * whatever activity ends up on top. `drawer` reads the NavigationView menu of the current
 * activity, so it only works once a main screen is on top. Assertions read the shared preferences
 * the app writes, messages in the Robolectric log under the analytics and billing tags, and the
 * queue of started services. BillingClient accepts purchases added through addTestPurchase before
 * the app queries them.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import info.nornevik.Host;
import info.nornevik.adl.ui.MainScanActivity;
import info.nornevik.core.R;
import info.nornevik.core.service.AlertService;
import info.nornevik.core.util.TMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The drawer and main-screen base, purchases against the billing stand-in, on the sample timetable. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    private final Host host = new Host();
    private final SharedPreferences prefs = host.app.getSharedPreferences("nornevikPrefs", 0);

    /** Has the sample timetable downloaded, as the first run leaves it. */
    private void install() throws Exception {
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        TMApplication.getInstance().downloadUpdate(true);
        // The limit of 20000 allows for a full timetable download before any screen opens.
        assertTrue(host.run(() -> !prefs.getString("lastUpdateStaging", "").isEmpty(), 20000));
    }

    /** Opens the app from the launcher. */
    private Activity open() {
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // Stepping lets the launcher activity forward to the saved screen before the top activity
        // is read.
        host.step();
        return host.activity();
    }

    private Menu drawer() {
        // The cast fails if the top activity has no nav_view.
        return ((NavigationView) host.activity().findViewById(R.id.nav_view)).getMenu();
    }

    private int logged(String tag, String start) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Counts only messages starting with the prefix, so tests can require that an event
            // was logged exactly once.
            n += item.msg.startsWith(start) ? 1 : 0;
        }
        return n;
    }

    /** Whether the screen started AlertService (the services it started are taken from the queue). */
    private boolean alertServiceStarted() {
        boolean started = false;
        // Each call to getNextStartedService consumes the intent, so a later call only sees
        // services started since the previous one.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            started |= i.getComponent().getClassName().equals(AlertService.class.getName());
        }
        return started;
    }

    private void addFavouriteStop(String stopId) {
        ContentValues values = new ContentValues();
        values.put("stopid", stopId);
        // Inserts straight through the favourites provider, so a stop is stored without any screen
        // being involved.
        host.app.getContentResolver().insert(Uri.parse("content://info.nornevik.adl.lite.provider.favourites.stops/favourites"), values);
    }

    /** Opens the add-favourite screen for stop 1234, as its next trips' heart does. */
    private Activity addFavouriteKingWilliamSt() {
        host.launch(new Intent(host.app, AddFavouriteStopActivity.class).putExtra("stopId", "1234")
                .putExtra("stopName", "King William St Stop 1").putExtra("suburb", "Adelaide")
                .putExtra("lat", -34.925).putExtra("lon", 138.6));
        host.step();
        return host.activity();
    }

    @Test
    public void everyDrawerItemOpensItsScreenWhichTheLauncherReopens() throws Exception {
        install();
        assertTrue(open() instanceof MainMapActivity);
        int[] items = {R.id.nav_stops, R.id.nav_routes, R.id.nav_favourites, R.id.nav_scan, R.id.nav_settings, R.id.nav_map};
        Class<?>[] screens = {MainStopsActivity.class, MainRoutesActivity.class, MainFavoritesActivity.class,
                MainScanActivity.class, MainSettingsActivity.class, MainMapActivity.class};
        // The items end with nav_map, so the loop finishes back on the map it started from.
        for (int i = 0; i < items.length; i++) {
            Activity from = host.activity();
            drawer().performIdentifierAction(items[i], 0);
            host.step();
            // Each drawer switch finishes the screen it leaves rather than stacking a new one on
            // top.
            assertTrue(from.isFinishing());
            assertEquals(screens[i], host.activity().getClass());
            assertEquals(screens[i].getName(), prefs.getString("currentClass", ""));
            assertEquals(items[i], prefs.getInt("currentItem", 0));
            // The launcher reopens the screen saved in currentClass.
            assertEquals(screens[i], open().getClass());
        }
    }

    @Test
    public void shareBuildsTheInviteAndFeedbackSendsTheMail() throws Exception {
        install();
        Activity map = open();
        drawer().performIdentifierAction(R.id.nav_share, 0);
        ShadowActivity.IntentForResult invite = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(9877, invite.requestCode);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        assertEquals("Invite friends", invite.intent.getCharSequenceExtra("com.google.android.gms.appinvite.TITLE"));

        shadowOf(map).clickMenuItem(R.id.action_feedback);
        // The started intent wraps the mail in EXTRA_INTENT, the shape of a chooser intent.
        Intent mail = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(map.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(host.activity() == map && !map.isFinishing());
    }

    @Test
    public void resumeChecksTheTimetableAndFetchesAlertsWhenTheLastTimeIsOver12HoursAgo() throws Exception {
        install();
        long now = System.currentTimeMillis() / 1000;
        // 43300 is 43200 (12 hours) plus 100 seconds, so both timestamps are just past the limit.
        prefs.edit().putLong("lastCheck", now - 43300).putLong("lastAlertFetch", now - 43300).commit();
        open();
        assertTrue(alertServiceStarted());
        // lastAlertFetch is written as soon as the screen opens, while lastCheck is only written
        // once the asynchronous check ends.
        assertTrue(prefs.getLong("lastAlertFetch", 0) >= now);
        assertEquals(1, logged("FirebaseAnalytics", "upd_check_expiry"));
        assertTrue(host.run(() -> prefs.getLong("lastCheck", 0) >= now, 10000));

        // opened again within 12 hours: neither starts
        open();
        // The queue was drained above and both timestamps are now fresh, so no service start and
        // no second analytics event follow.
        assertFalse(alertServiceStarted());
        assertEquals(1, logged("FirebaseAnalytics", "upd_check_expiry"));
    }

    @Test
    public void unpaidNothingIsUnlockedAndEachPurchaseFlowOnlyStarts() throws Exception {
        install();
        // One favourite stop already exists, so adding a second one needs the upgrade.
        addFavouriteStop("4101");
        open();
        // The key appearing shows that the purchases query has finished and stored its result.
        assertTrue(host.run(() -> prefs.contains("sku_no_ads"), 5000));
        assertTrue(drawer().findItem(R.id.nav_remove_ads).isVisible());
        drawer().performIdentifierAction(R.id.nav_remove_ads, 0);
        // The condition is never true, so this only lets 300 ms of work run so the purchase flow
        // can start.
        host.run(() -> false, 300);
        assertEquals(1, logged("BillingClient", "purchase flow for sku_no_ads (inapp)"));
        // The default of true means false can only come from a stored false.
        assertFalse(prefs.getBoolean("sku_no_ads", true));

        // a second favourite stop needs the upgrade, whose button starts that purchase
        Activity upgrade = addFavouriteKingWilliamSt();
        assertTrue(upgrade instanceof UpgradeDialogActivity);
        assertTrue(host.screenText().contains(upgrade.getString(R.string.feature_add_unlimited_stops_message)));
        upgrade.findViewById(R.id.upgrade_button).performClick();
        assertTrue(upgrade.isFinishing());
        host.run(() -> false, 300);
        assertEquals(1, logged("BillingClient", "purchase flow for sku_unlimited_favourite_stops (inapp)"));
        assertFalse(prefs.getBoolean("sku_unlimited_favourite_stops", true));
    }

    @Test
    public void aPurchaseTheStoreHoldsIsSavedAndUnlocksWhatItNames() throws Exception {
        install();
        addFavouriteStop("4101");
        BillingClient.addTestPurchase(host.app, BillingClient.SkuType.INAPP, new Purchase(
                "{\"productId\":\"sku_unlimited_favourite_stops\",\"purchaseToken\":\"token-stops\"}", "signature"));
        open();
        assertTrue(host.run(() -> prefs.getBoolean("sku_unlimited_favourite_stops", false), 5000));
        assertEquals("token-stops", prefs.getString("sku_token_unlimited_stops", ""));
        // Only the purchased SKU unlocks, and the no-ads flag stays stored as false.
        assertFalse(prefs.getBoolean("sku_no_ads", true));
        assertFalse(drawer().findItem(R.id.nav_unlimited_favourite_stops).isVisible());
        assertTrue(drawer().findItem(R.id.nav_remove_ads).isVisible());

        Activity add = addFavouriteKingWilliamSt();
        // With unlimited stops bought, the add screen stays open instead of being replaced by the
        // upgrade dialog.
        assertTrue(add instanceof AddFavouriteStopActivity && !add.isFinishing());
    }
}
