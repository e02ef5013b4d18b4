/*
 * Wraps the static InAppBillingService calls for this app's package behind four listener
 * interfaces. Each public call asks the service right away on the caller's thread. It turns the
 * answer into an IabResult, plus Purchase objects where JSON comes back, and hands both to the
 * listener through post(). The listener therefore always runs later, on the main looper, and never
 * inside the call itself. startSetup is expected first, and dispose stops all later deliveries,
 * including ones already queued. The only state is the package name and the disposed flag.
 */
package com.pelvavio.rainbow.topg.util.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.pelvavio.rainbow.topg.util.CLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play 인앱 결제 도우미. Every answer comes from the billing service and is handed to the
 * listener on the main thread, as Play's answers arrive later.
 */
public class IabHelper {
    /**
     * Response codes as this class uses them: 0 is the only one IabResult.isSuccess accepts, 1
     * reports a null purchase answer, 3 no billing support, 6 unreadable purchase JSON and 8 a
     * failed consume.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, List<Purchase> ownedPurchases);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String packageName;
    /**
     * Bound to the main looper whatever thread builds the helper, so every listener runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by each posted task when it runs, not when it is posted.
     */
    private boolean disposed = false;

    public IabHelper(Context context) {
        // Only the package name is kept, so the helper holds no reference to the Context or to any
        // Activity.
        packageName = context.getApplicationContext().getPackageName();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = InAppBillingService.isBillingSupported(packageName)
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * The service answers at once, so no purchase screen is started and requestCode is kept only
     * for the callers' sake.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        CLog.d("launchPurchaseFlow sku:" + sku + " requestCode:" + requestCode);
        // A null answer is reported as a user cancel with no Purchase. Text that is not a JSON
        // object gives code 6, also with a null Purchase.
        String json = InAppBillingService.purchase(packageName, sku, extraData);
        Purchase purchase = null;
        IabResult result;
        if (json == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
        } else {
            try {
                purchase = new Purchase(json);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data");
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    /** Purchases owned and not consumed yet (for example after a failed consume). */
    public void queryPurchasesAsync(final QueryInventoryFinishedListener listener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        // Entries that fail to parse are logged and left out, and the result is OK even if every
        // entry was dropped. An empty list may therefore mean that nothing is owned or that
        // nothing was readable.
        for (String json : InAppBillingService.getPurchases(packageName)) {
            try {
                purchases.add(new Purchase(json));
            } catch (JSONException e) {
                CLog.d("bad owned purchase: " + json);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, ""), purchases);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The token is the one Purchase read from its JSON, which is "" when the purchase had
        // none. A false answer from the service is reported as code 8.
        final IabResult result = InAppBillingService.consumePurchase(packageName, purchase.getPurchaseToken())
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "")
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** After this, no listener is called any more. */
    public void dispose() {
        // Listeners posted but not yet run are dropped too, because post() checks the flag when
        // each task runs.
        disposed = true;
    }

    /**
     * Wraps every delivery so dispose() can cancel it. Tasks run in the order they were posted.
     */
    private void post(final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) r.run();
            }
        });
    }
}
