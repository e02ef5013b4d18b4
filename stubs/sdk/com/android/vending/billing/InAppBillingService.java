/*
 * Stand-in for Google Play in-app billing (the Play Store's billing service that the app's
 * util.billing.IabHelper talks to), which cannot run here. It answers as Play does for a user who
 * does not pay: billing is supported, every purchase ends "cancelled by the user", nothing is owned.
 * Only a test's own call, setNextPurchaseForTest(sku), makes the next purchase of that SKU succeed;
 * no key, date or setting does.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    private static String nextPurchaseSku = null;
    private static int orderCount = 0;
    /** purchaseToken -> purchase JSON: bought and not yet consumed */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();

    private InAppBillingService() {
    }

    /** Test hook: the next purchase of this SKU is paid. One purchase only. */
    public static synchronized void setNextPurchaseForTest(String sku) {
        nextPurchaseSku = sku;
    }

    /** Test hook: forget the pending test purchase and everything owned. */
    public static synchronized void resetForTest() {
        nextPurchaseSku = null;
        owned.clear();
    }

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /**
     * @return the purchase JSON (productId, orderId, purchaseToken, developerPayload, ...), or
     *         null when the user cancelled, which is every purchase a test has not set.
     */
    public static synchronized String purchase(String packageName, String sku, String developerPayload) {
        if (sku == null || !sku.equals(nextPurchaseSku)) {
            return null;
        }
        nextPurchaseSku = null;
        orderCount++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "TEST.ORDER." + orderCount);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload == null ? "" : developerPayload);
            json.put("purchaseToken", "test.token." + orderCount);
        } catch (JSONException e) {
            return null;
        }
        owned.put("test.token." + orderCount, json.toString());
        return json.toString();
    }

    /** @return the JSON of each owned, not yet consumed purchase */
    public static synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<String>(owned.values());
    }

    /** @return true when the token was owned and is now consumed */
    public static synchronized boolean consumePurchase(String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }
}
