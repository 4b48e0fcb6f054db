// Stand-in for Play Billing 1.x's BillingClient (a store, not rebuilt): connects at once; the store answers unpaid (a purchase flow ends USER_CANCELED, no purchases are held) unless a test adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** The application the held purchases belong to; a new application (a new test) holds none. */
    private static Context storeOwner;
    private static final List<String> storeTypes = new ArrayList<>();
    private static final List<Purchase> storePurchases = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the store of this application then holds this purchase of the given type. */
    public static synchronized void addTestPurchase(Context context, String skuType, Purchase purchase) {
        Context app = context.getApplicationContext();
        if (storeOwner != app) {
            storeOwner = app;
            storeTypes.clear();
            storePurchases.clear();
        }
        storeTypes.add(skuType);
        storePurchases.add(purchase);
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (BillingClient.this) {
                    ready = true;
                }
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public synchronized void endConnection() {
        ready = false;
    }

    /** The flow starts (OK); nothing is paid here, so it ends as cancelled by the user, with no purchases. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("BillingClient", "purchase flow for " + params.getSku() + " (" + params.getSkuType() + "): not paid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (storeOwner == context) {
                for (int i = 0; i < storePurchases.size(); i++) {
                    if (storeTypes.get(i).equals(skuType)) {
                        held.add(storePurchases.get(i));
                    }
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, held);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
