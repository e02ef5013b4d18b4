/*
 * Stand-in for the Tapjoy SDK's TJPlacementListener (com.tapjoy), which no package registry
 * serves. Exactly the methods the app's anonymous listeners override. The stand-in TJPlacement
 * only ever calls onRequestFailure.
 */
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);

    void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

    void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
}
