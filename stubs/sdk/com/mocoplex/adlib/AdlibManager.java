/*
 * Stand-in for the Adlib ad SDK's AdlibManager (com.mocoplex.adlib), which no package registry
 * serves. It holds only the members the app calls. No ad network is reached and no ad is shown:
 * every call returns at once, no interstitial is ever loaded, and the handlers the app passes
 * receive no messages.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.os.Handler;

import com.mocoplex.adlib.dlg.AdlibDialogAdListener;

public class AdlibManager {

    /** Type only: the app passes it through to setVersionCheckingListner. */
    public interface AdlibVersionCheckingListener {
    }

    public AdlibManager() {
    }

    public AdlibManager(String key) {
    }

    public void onCreate(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void setAdlibKey(String key) {
    }

    public void setAdlibTestMode(boolean mode) {
    }

    /** No banner is placed in the container. */
    public void setAdsContainer(int containerResId) {
    }

    public void bindAdsContainer(AdlibAdViewContainer container) {
    }

    public void destroyAdsContainer() {
    }

    /** Kept but never called: no ad answer arrives. */
    public void setAdsHandler(Handler handler) {
    }

    public void setVersionCheckingListner(AdlibVersionCheckingListener listener) {
    }

    public void loadFullInterstitialAd(Activity activity) {
    }

    public void loadFullInterstitialAd(Activity activity, Handler handler) {
    }

    public void loadFullInterstitialAd(Activity activity, boolean isLoop) {
    }

    public void loadFullInterstitialAd(Activity activity, boolean isLoop, Handler handler) {
    }

    public void requestInterstitial() {
    }

    /** Nothing is ever loaded here. */
    public boolean isLoadedInterstitial() {
        return false;
    }

    public void showInterstitial() {
    }

    public void showInterstitial(Handler handler) {
    }

    public void requestInterstitialView(Handler handler) {
    }

    public void requestDynamicView(int width, int height, int threshold, Handler handler) {
    }

    /** No dialog is shown and the listener is not called. */
    public void showAdDialog(String title, String message, String negativeBtnString, int[] intervals,
            AdlibDialogAdListener listener) {
    }
}
