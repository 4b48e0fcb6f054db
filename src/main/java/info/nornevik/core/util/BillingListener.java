/*
 * Callback interface through which billing code reports owned purchases and readiness.
 */
package info.nornevik.core.util;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingListener {
    void onPurchasesUpdated(List<Purchase> purchases);
    void onBillingReady();
}
