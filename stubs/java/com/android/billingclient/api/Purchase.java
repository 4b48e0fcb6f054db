// Stand-in for Play Billing 1.x's Purchase: an owned in-app product, read from the purchase JSON as the store sends it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject json;

    /**
     * The signature argument is ignored in this stub, while the real Purchase keeps it and returns
     * it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", json.optString("token"));
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
