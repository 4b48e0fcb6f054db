/*
 * Checks under Robolectric that the map screen shows an ad banner across the full bottom of the
 * window, and that a recorded in-app purchase of sku_no_ads removes the banner on the next launch.
 * A Host launches the app as the launcher would and reads the visible texts. Before the first
 * launch, the current time in epoch seconds is stored as lastCheck and lastAlertFetch, along with
 * a lastUpdateStaging value.
 */
package info.nornevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import info.nornevik.core.ui.MainMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner under the map, until removing ads is bought. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Searches the view tree depth-first and returns the first AdView, or null when there is none;
     * the test relies on null to show the banner is gone.
     */
    private static AdView adView(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = adView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the app from the launcher, as a user does; it opens on the map. */
    private Activity open() {
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // One step idles the main looper and brings up any activity or service that the launch
        // started.
        host.step();
        assertTrue(host.activity() instanceof MainMapActivity);
        return host.activity();
    }

    @Test
    public void theBannerShowsUntilRemovingAdsIsBought() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        host.app.getSharedPreferences("nornevikPrefs", 0).edit().putLong("lastCheck", now)
                .putLong("lastAlertFetch", now).putString("lastUpdateStaging", "202601010000").commit();
        Activity map = open();
        AdView ad = adView(map.getWindow().getDecorView());
        assertEquals(View.VISIBLE, ad.getVisibility());
        // screenText lists visible texts in view-tree order, so the banner's Ad text comes last.
        assertTrue(host.screenText().endsWith("\nAd\n"));
        // a banner across the bottom of the screen
        View decor = map.getWindow().getDecorView();
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        // The same width as the window, and a bottom edge at the window's height, means the banner
        // spans the whole bottom.
        assertEquals(decor.getWidth(), ad.getWidth());
        assertEquals(decor.getHeight(), at[1] + ad.getHeight());

        // bought in the store; the app learns of it when it next opens
        BillingClient.addTestPurchase(host.app, BillingClient.SkuType.INAPP,
                new Purchase("{\"productId\":\"sku_no_ads\",\"purchaseToken\":\"ads-token\"}", "signature"));
        // A new launch stops the old map and builds a fresh one, which is where the purchase gets
        // noticed.
        map = open();
        // Null rather than merely hidden: the AdView is no longer in the tree.
        assertNull(adView(map.getWindow().getDecorView()));
        assertFalse(host.screenText().contains("\nAd\n"));
    }
}
