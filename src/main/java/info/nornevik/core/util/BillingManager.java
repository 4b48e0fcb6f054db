/*
 * Wraps the Play Billing client. When constructed, it connects, tells the listener the service is
 * ready and loads the owned in-app purchases. Owned purchases are mirrored into the
 * "nornevikPrefs" SharedPreferences as a boolean flag plus a token for each of three known SKUs.
 * They are also gathered in a list that is handed to the listener. Purchase and query requests
 * pass through whenConnected, which runs them at once if the connected flag is set, or after a
 * fresh connection otherwise. Connection state and the last setup response code live in fields
 * updated from the client's callbacks.
 */
package info.nornevik.core.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingListener listener;
    private BillingClient billingClient;
    /**
     * Set true only when setup finishes with OK and false when the service disconnects;
     * whenConnected decides on it.
     */
    private boolean connected;
    /**
     * Purchases accumulate here across calls and are cleared only in handlePurchaseResult.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Stays -1 until the first setup callback arrives.
     */
    private int responseCode = -1;
    private SharedPreferences prefs = null;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("nornevikPrefs", Activity.MODE_PRIVATE);
        this.listener = listener;
        // The manager itself is the purchase listener, so flows started by launchPurchase report
        // back through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // By the time this runs, connected is already true, so queryPurchases runs its query
        // straight away, after the listener has been told billing is ready.
        startConnection(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.listener.onBillingReady();
                queryPurchases();
            }
        });

    }

    /**
     * Acts only on response code 0 and while the client has not been dropped by disconnect. Saving
     * with clear set resets any known SKU missing from the result, and the result is then passed
     * on so the listener is notified.
     */
    private void handlePurchaseResult(Purchase.PurchasesResult result) {
        if (billingClient != null && result.getResponseCode() == 0){
            purchases.clear();
            savePurchases(result.getPurchasesList(), true);
            onPurchasesUpdated(0, result.getPurchasesList());
        }
    }

    /**
     * skuList starts with the three known SKUs and each matched purchase removes its own. With
     * clear true, the leftovers get flag false and an empty token. For example, a result holding
     * only the no-ads purchase resets the routes and stops entries. With clear false nothing is
     * reset, so a single new purchase does not wipe the others. Purchases with other SKUs are
     * added to the list but write nothing.
     */
    private void savePurchases(List<Purchase> purchases, boolean clear) {
        SharedPreferences.Editor editor = prefs.edit();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("sku_no_ads");
        skuList.add("sku_unlimited_favourite_routes");
        skuList.add("sku_unlimited_favourite_stops");
        for (Purchase p : purchases) {
            this.purchases.add(p);
            final String sku = p.getSku();
            if ("sku_no_ads".equals(sku)) {
                editor.putBoolean("sku_no_ads", true);
                editor.putString("sku_token_no_ads", p.getPurchaseToken());
                editor.putBoolean("sku_checked", true);
                skuList.remove("sku_no_ads");
            } else if ("sku_unlimited_favourite_routes".equals(sku)) {
                editor.putBoolean("sku_unlimited_favourite_routes", true);
                editor.putString("sku_token_unlimited_routes", p.getPurchaseToken());
                editor.putBoolean("sku_checked", true);
                skuList.remove("sku_unlimited_favourite_routes");
            } else if ("sku_unlimited_favourite_stops".equals(sku)) {
                editor.putBoolean("sku_unlimited_favourite_stops", true);
                editor.putString("sku_token_unlimited_stops", p.getPurchaseToken());
                editor.putBoolean("sku_checked", true);
                skuList.remove("sku_unlimited_favourite_stops");
            }
        }
        if (clear && skuList.size() > 0) {
            for (String s : skuList) {
                // this purchase is no longer valid, remove it
                if ("sku_no_ads".equals(s)) {
                    editor.putBoolean("sku_no_ads", false);
                    editor.putString("sku_token_no_ads", "");
                } else if ("sku_unlimited_favourite_routes".equals(s)) {
                    editor.putBoolean("sku_unlimited_favourite_routes", false);
                    editor.putString("sku_token_unlimited_routes", "");
                } else if ("sku_unlimited_favourite_stops".equals(s)) {
                    editor.putBoolean("sku_unlimited_favourite_stops", false);
                    editor.putString("sku_token_unlimited_stops", "");
                }
            }
        }
        // apply writes all edits as one batch in the background.
        editor.apply();
    }

    /**
     * If the connected flag is false, a new connection is started, and the runnable runs only if
     * that setup returns OK.
     */
    private void whenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            // Start a connection and then send the message
            startConnection(runnable);
        }
    }

    /**
     * Once the client is ended it is set to null, so handlePurchaseResult ignores later results.
     */
    public void disconnect(){
        if (billingClient!=null && billingClient.isReady()){
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
        // Other codes, such as a cancelled flow, are dropped without notifying the listener.
        if (responseCode == BillingClient.BillingResponse.OK) {
            savePurchases(purchaseList, false);
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void startConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The callback runs before responseCode is stored, so getResponseCode still
                // returns the previous value inside onConnected.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (onConnected != null) onConnected.run();
                }
                BillingManager.this.responseCode = responseCode;
            }
        });
    }

    public void launchPurchase(final String sku, final String skuType) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                // The result of the flow arrives later and asynchronously through
                // onPurchasesUpdated, not from this call.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(skuType)
                        .build();
                BillingManager.this.billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public int getResponseCode() {
        return responseCode;
    }

    // Queries the owned in-app purchases and hands the result on
    public void queryPurchases() {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                // Only the INAPP type is queried; the synchronous result is handled on the setup
                // callback's thread, or on the caller's thread when already connected.
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                handlePurchaseResult(result);
            }
        });
    }
}
