/*
 * Stand-in for the Adlib ad SDK's AdlibManager (com.mocoplex.adlib), which no package registry
 * serves. It holds only the members the app calls. No ad network is reached and no ad is shown:
 * every call returns at once, no interstitial is ever loaded, and the handlers the app passes
 * receive no messages. Only the exit dialog (showAdDialog) is shown, without its ad.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.mocoplex.adlib.dlg.AdlibDialogAdListener;

public class AdlibManager {

    private Activity activity;

    /** Type only: the app passes it through to setVersionCheckingListner. */
    public interface AdlibVersionCheckingListener {
    }

    public AdlibManager() {
    }

    public AdlibManager(String key) {
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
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

    /**
     * The exit dialog, without its ad, with the title, message and negative button the app names
     * (MainActivity.showAdDialog): the negative button closes the dialog, the positive one finishes
     * the activity given to onCreate. The intervals are ignored and the listener is not called.
     */
    public void showAdDialog(String title, String message, String negativeBtnString, int[] intervals,
            AdlibDialogAdListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeBtnString, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
