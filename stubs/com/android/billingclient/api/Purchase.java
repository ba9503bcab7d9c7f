// Stand-in for the Play billing library: the Play Store's billing service is not here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

// Only a test's own call makes one; the stand-in client never does.
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final JSONObject json;

    /**
     * The signature is dropped here; the Play library's Purchase keeps it for getSignature().
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    // In the purchase's JSON, 4 marks a pending purchase.
    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }
}
