/*
 * Shared base for top-level screens with a navigation drawer: it wires the drawer toggle in
 * onStart and onStop, closes the drawer on back, and routes drawer selections to an invite, an
 * in-app purchase, or a restart into another activity class. In lite builds it reads three
 * purchase flags from shared preferences and uses them to lock or hide the purchase entries under
 * the "more" menu item, and it redoes that whenever the BillingManager reports purchases. onResume
 * starts update downloads and alert fetches when their stored timestamps are stale. Subclasses
 * must assign drawerLayout and toolbar in onCreate, because onStart uses drawerLayout without a
 * null check.
 */
package info.nornevik.core.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.nornevik.core.R;
import info.nornevik.core.service.AlertService;
import info.nornevik.core.util.BillingListener;
import info.nornevik.core.util.BillingManager;
import info.nornevik.core.util.TMApplication;

import java.util.List;

public abstract class MainBaseActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, BillingListener {
    private final TMApplication app = TMApplication.getInstance();
    /**
     * Created only when isLiteVersion is true and null otherwise, so each use is guarded by a null
     * check or by isLiteVersion.
     */
    private BillingManager billingManager;

    protected ActionBarDrawerToggle drawerToggle = null;
    protected DrawerLayout drawerLayout = null;
    protected Toolbar toolbar = null;
    protected NavigationView navigationView = null;
    
    protected SharedPreferences prefs = null;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;
    /**
     * Id of the drawer item last navigated to, restored from preferences in onCreate; selecting
     * this id again does nothing.
     */
    protected int currentItem = 0;
    private FirebaseAnalytics analytics = null;

    private boolean isLiteVersion = false;
    private boolean hasNoAds = false;
    private boolean hasUnlimitedRoutes = false;
    private boolean hasUnlimitedStops = false;

    /**
     * Held so a new toast can cancel the one still showing, and so onPause can dismiss it.
     */
    private Toast toast = null;

    /**
     * In full builds the three flags keep their false defaults. They are only read here from the
     * stored "sku_" keys and are never written in this class.
     */
    private void loadPurchaseFlags() {
        if (isLiteVersion) {
            hasNoAds = prefs.getBoolean("sku_no_ads", false);
            hasUnlimitedRoutes = prefs.getBoolean("sku_unlimited_favourite_routes", false);
            hasUnlimitedStops = prefs.getBoolean("sku_unlimited_favourite_stops", false);
        }
    }

    private void shareInvite() {
        Intent i = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(i, 9877);
    }

    // check the resultCode for GooglePlayServices and show an error dialog if necessary
    private boolean checkPlayServices() {
        boolean isPlayServicesPresent = true;
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int resultCode = gapi.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors get a dialog; any other failure returns false without
            // telling the user.
            if(gapi.isUserResolvableError(resultCode)) {
                gapi.getErrorDialog(this, resultCode, 9876).show();
            }
            isPlayServicesPresent = false;
        }
        return isPlayServicesPresent;
    }

    /**
     * Matches the "more" entry and its sub-items by condensed title rather than by id. Purchased
     * items are hidden and counted, and unpurchased ones show a locked icon. If all three are
     * purchased, the whole group is hidden.
     */
    private void updateMenuLocks() {
        if (isLiteVersion) {
            loadPurchaseFlags();
            if (navigationView != null) {
                int gid = -1, n = 0;
                Menu menu = navigationView.getMenu();
                for (int mi=0; mi < menu.size(); mi++) {
                    MenuItem item = menu.getItem(mi);
                    String name = item.getTitleCondensed().toString();
                    if (getString(R.string.feature_more).equals(name)) {
                        Menu smenu = item.getSubMenu();
                        for (int smi=0; smi < smenu.size(); smi++) {
                            MenuItem sitem = smenu.getItem(smi);
                            String subName = sitem.getTitleCondensed().toString();
                            if (getString(R.string.feature_remove_ads).equals(subName)) {
                                // Records the group of the "more" item; gid stays -1 if no
                                // recognised sub-item is found.
                                gid = item.getGroupId();
                                if (hasNoAds) {
                                    sitem.setIcon(R.drawable.ic_unlocked);
                                    sitem.setVisible(false);
                                    n++;
                                } else {
                                    sitem.setIcon(R.drawable.ic_locked);
                                    sitem.setVisible(true);
                                }
                            } else if (getString(R.string.feature_unlimited_favourite_routes).equals(subName)) {
                                gid = item.getGroupId();
                                if (hasUnlimitedRoutes) {
                                    sitem.setIcon(R.drawable.ic_unlocked);
                                    sitem.setVisible(false);
                                    n++;
                                } else {
                                    sitem.setIcon(R.drawable.ic_locked);
                                    sitem.setVisible(true);
                                }
                            } else if (getString(R.string.feature_unlimited_favourite_stops).equals(subName)) {
                                gid = item.getGroupId();
                                if (hasUnlimitedStops) {
                                    sitem.setIcon(R.drawable.ic_unlocked);
                                    sitem.setVisible(false);
                                    n++;
                                } else {
                                    sitem.setIcon(R.drawable.ic_locked);
                                    sitem.setVisible(true);
                                }
                            }
                        }
                        // Only the first "more" item is processed; later items are not scanned.
                        break;
                    }
                }
                // Example: with ads removed and unlimited routes bought, n is 2, so the group
                // stays visible with only the locked stops entry shown; with all three bought, n
                // is 3 and the group is hidden.
                if (n == 3)    // already purchased all the items, hide the group
                    menu.setGroupVisible(gid, false);
                else
                    menu.setGroupVisible(gid, true);
            }
        }
    }

    //
    // BillingManager listener methods
    //
    @Override
    public void onBillingReady() {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Ignores the purchase list and rebuilds the menu from the flags stored in preferences.
        updateMenuLocks();
    }

    //
    // Navigation drawer listener method
    //
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Dispatches on the condensed title, so purchase and share entries are recognised by their
        // localized strings.
        String name = item.getTitleCondensed().toString();
        if (getString(R.string.nav_share).equals(name)) {
            shareInvite();
        } else if (getString(R.string.feature_remove_ads).equals(name)) {
            // In full builds the purchase entries do nothing except close the drawer.
            if (isLiteVersion) {
                if (!hasNoAds) {
                    // Starts the purchase flow; the menu is refreshed later through
                    // onPurchasesUpdated.
                    billingManager.launchPurchase("sku_no_ads", BillingClient.SkuType.INAPP);
                } else {
                    // Cancels any toast still showing so repeated taps replace it rather than
                    // stack up behind it.
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(this, getString(R.string.feature_already_purchased), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (getString(R.string.feature_unlimited_favourite_routes).equals(name)) {
            if (isLiteVersion) {
                if (!hasUnlimitedRoutes) {
                    billingManager.launchPurchase("sku_unlimited_favourite_routes", BillingClient.SkuType.INAPP);
                } else {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(this, getString(R.string.feature_already_purchased), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (getString(R.string.feature_unlimited_favourite_stops).equals(name)) {
            if (isLiteVersion) {
                if (!hasUnlimitedStops) {
                    billingManager.launchPurchase("sku_unlimited_favourite_stops", BillingClient.SkuType.INAPP);
                } else {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(this, getString(R.string.feature_already_purchased), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else {
            // Any other entry's condensed title is treated as a fully qualified activity class
            // name.
            int itemId = item.getItemId();
            String clsName = getClass().getName();
            // Skips navigation when the item is already current or names this same activity class.
            if ((itemId == currentItem) || clsName.equals(name)) {
                // do nothing
            } else {
                // Saved before switching so the new activity's onCreate restores currentItem and
                // checks the right drawer entry.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("currentClass", name);
                editor.putInt("currentItem", itemId);
                editor.apply();
                try {
                    Intent intent = new Intent(this, Class.forName(name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // Finishing keeps one top-level activity on the back stack, and
                    // overridePendingTransition(0, 0) suppresses the exit animation to match
                    // FLAG_ACTIVITY_NO_ANIMATION.
                    finish();
                    overridePendingTransition(0, 0);
                } catch (ClassNotFoundException e) {
                    // An unknown class name only prints the stack trace; the preferences have
                    // already been updated to point at it.
                    e.printStackTrace();
                }
            }
        }
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the NavigationView.
        return true;
    }

    /*
        onBackPressed method override to check for navigation drawer being open
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /*
        onCreate method override for generic things
        to be specialized in the child-classes
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize firebase analytics
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // get the last item checked in the navigation drawer
        // from the SharedPreferences
        prefs = getSharedPreferences("nornevikPrefs", MODE_PRIVATE);
        // Defaults to 0 when nothing has been saved yet.
        currentItem = prefs.getInt("currentItem", 0);

        topLevelRequest = true;
        // Read before the billing manager is created and before any flags are loaded, since both
        // depend on it.
        isLiteVersion = getResources().getBoolean(R.bool.is_lite_version);
        sendMessage(28);

        // initialize billing manager for lite version
        if (isLiteVersion)
            billingManager = new BillingManager(this, this);

        // check play-services resultCode to make sure everything is fine
        checkPlayServices();
    }

    /*
        onDestroy method override, disconnects the billing manager
     */
    @Override
    public void onDestroy() {
        // Disconnects billing before the activity is torn down so it stops delivering callbacks.
        if (billingManager != null)
            billingManager.disconnect();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (toast != null)
            toast.cancel();
    }

    /*
        onResume method override, mostly for loading async-tasks
     */
    @Override
    public void onResume() {
        super.onResume();

        // check play-services resultCode to make sure everything is fine
        checkPlayServices();

        // check for updates when the last check is more than 12 hours old
        // or stamped beyond the year 2100
        long now = System.currentTimeMillis();
        // Stored in seconds; the default of 0 forces a check on first launch.
        long lastCheck = prefs.getLong("lastCheck", 0L);

        // Example: now/1000 of 1,000,050,000 against a lastCheck of 1,000,000,000 gives 50,000,
        // which exceeds 43,200, so an update download starts.
        if (((now / 1000L) - lastCheck > 43200L) || (lastCheck > 4102444801L)) {
            analytics.logEvent("upd_check_expiry", null);
            app.downloadUpdate(false);
        }

        // if this flavor has alerts
        boolean has_alerts = getResources().getBoolean(R.bool.has_alerts);
        if (has_alerts) {
            long lastAlertFetch = prefs.getLong("lastAlertFetch", 0L);
            if ((now / 1000L) - lastAlertFetch > 43200L) {
                SharedPreferences.Editor editor = prefs.edit();
                // The timestamp is written before the service starts, so a failed start is not
                // retried until the next 12-hour window.
                editor.putLong("lastAlertFetch", now / 1000L);
                editor.apply();
                try {
                    Intent i = new Intent(this, AlertService.class);
                    // Any failure to start AlertService is ignored and the resume continues.
                    startService(i);
                } catch (Exception ignore) {
                }
            }
        }

        // refresh the purchases list
        loadPurchaseFlags();
        // Purchases are queried only once billing reports OK; until then the menu relies on the
        // flags stored in preferences.
        if (billingManager != null && billingManager.getResponseCode() == BillingClient.BillingResponse.OK) {
            billingManager.queryPurchases();
        }
    }

    /*
        onStart method override for generic things
        to be specialized in the child-classes
     */
    @Override
    public void onStart() {
        super.onStart();

        // Built on every onStart and paired with removeDrawerListener in onStop, so listeners do
        // not accumulate across restarts.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // A fresh listener is registered on each start and unregistered in onStop. A change to
        // "lastUpdateStaging" triggers sendMessage(26).
        prefsListener = (sharedPreferences, key) -> {
            if (key.equals("lastUpdateStaging")) {
                sendMessage(26);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /*
        onStop method override, mostly for unloading async-tasks
     */
    @Override
    public void onStop() {
        super.onStop();

        drawerLayout.removeDrawerListener(drawerToggle);
        if (prefsListener != null && prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
}
