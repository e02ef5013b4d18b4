/*
 * Base for screens that sell items through IabHelper. Setup starts when onCustomCreate succeeds.
 * On success, billingReady is set and owned purchases are queried and consumed. On failure,
 * setupErrorMessage keeps the reason and billingReady stays false. A subclass starts purchases
 * with billingHelper and purchaseFinishedListener. A completed consume adds points through
 * GPointUtil and calls onPointsGranted, and every failure path calls onConsumeFailed. The helper
 * is disposed in onDestroy.
 */
package com.pelvavio.rainbow.topg.framework;

import android.content.Context;
import android.os.Bundle;

import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GPointUtil;
import com.pelvavio.rainbow.topg.util.billing.IabHelper;
import com.pelvavio.rainbow.topg.util.billing.IabResult;
import com.pelvavio.rainbow.topg.util.billing.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 구글 인앱 결제 공통 활성클래스 (ChargingActivity, ReportActivity).
 * Setup starts with the screen; a purchase is consumed, its points are added, then
 * onPointsGranted is called. Purchases left unconsumed earlier are consumed at setup.
 */
public abstract class UbigInAppAppCompatActivity extends UbigCustomAppCompatActivity {

    /** 상품 -> 지급 포인트. The bail item lifts a suspension and gives no points. */
    private static final Map<String, Integer> SKU_POINTS = new HashMap<String, Integer>();
    static {
        // The amount granted comes only from the map value; for example, item_32000p adds 40000.
        SKU_POINTS.put("item_32000p", 40000);
        SKU_POINTS.put("item_10500p", 12000);
        SKU_POINTS.put("item_5200p", 5000);
        // A zero amount still goes through addPoint and onPointsGranted, so a subclass tells this
        // item apart by its SKU.
        SKU_POINTS.put("item_bail_01", 0);
    }

    protected boolean billingReady = false;
    protected IabHelper billingHelper;
    /**
     * Stays empty unless setup fails.
     */
    protected String setupErrorMessage = "";

    /** 소비가 끝나면 포인트 지급 */
    private final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                // Unboxing cannot meet a missing key here, because this listener is only passed
                // for SKUs already checked against SKU_POINTS.
                int amount = SKU_POINTS.get(purchase.getSku());
                GPointUtil.addPoint(ctx, amount);
                CLog.d("purchase consumed: " + purchase.getOrderId() + " +" + amount);
                onPointsGranted(purchase, amount);
            } else {
                CLog.d("consume failed: " + result.getMessage());
                onConsumeFailed();
            }
        }
    };

    protected IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (!result.isSuccess()) {
                // 사용자 취소 등: 지급 없음, 실패 안내 (onConsumeFailed)
                CLog.d("purchase not completed: " + result.getMessage());
                // Cancellation and consume failure reach the same callback, so a subclass cannot
                // tell them apart.
                onConsumeFailed();
                return;
            }
            // A purchase of an SKU not in the map is left unconsumed and grants nothing.
            if (SKU_POINTS.containsKey(purchase.getSku())) {
                billingHelper.consumeAsync(purchase, consumeFinishedListener);
            }
        }
    };

    protected abstract void onPointsGranted(Purchase purchase, int amount);

    protected abstract void onConsumeFailed();

    @Override
    protected boolean onCustomCreate(Bundle savedInstanceState, Context context, int layoutResID, int actionBarTitle, String actionBarTitleStr, boolean useLogo) {
        boolean bResult = super.onCustomCreate(savedInstanceState, context, layoutResID, actionBarTitle, actionBarTitleStr, useLogo);
        if (bResult) {
            // Billing starts only when the base screen set up successfully, so billingHelper may
            // still be null.
            startBillingSetup();
        }
        return bResult;
    }

    private void startBillingSetup() {
        billingHelper = new IabHelper(ctx);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure no owned purchases are queried, so leftovers wait until a later
                // successful setup.
                if (!result.isSuccess()) {
                    setupErrorMessage = result.getMessage();
                    return;
                }
                billingReady = true;
                // 이전에 소비되지 못한 구매를 소비한다.
                billingHelper.queryPurchasesAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, List<Purchase> ownedPurchases) {
                        for (Purchase purchase : ownedPurchases) {
                            if (SKU_POINTS.containsKey(purchase.getSku())) {
                                // Each leftover purchase goes through the same consume path as a
                                // new one, so its points are granted and onPointsGranted fires.
                                billingHelper.consumeAsync(purchase, consumeFinishedListener);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The null check covers screens whose setup never started.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        // The helper is released before the base class tears the screen down.
        super.onDestroy();
    }
}
