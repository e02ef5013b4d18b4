/*
 * Parses one purchase JSON string once, in the constructor, into three read-only strings. Text
 * that is not a JSON object throws JSONException, which IabHelper turns into an error result or a
 * skipped entry.
 */
package com.pelvavio.rainbow.topg.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인앱 구매 한 건 (Play 가 돌려준 구매 JSON).
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so absent fields read as empty strings, never as
        // null.
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        purchaseToken = o.optString("purchaseToken", "");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
