/*
 * Stand-in for the Tapjoy offer-wall SDK's Tapjoy class (com.tapjoy), which no package registry
 * serves. Only the members the app calls. No Tapjoy server is reached: connect() reports success to
 * its listener, posted to the main thread as the real answer would arrive later; its placements
 * (TJPlacement) then have nothing to show.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {

    private Tapjoy() {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags,
            final TJConnectListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectSuccess();
            }
        });
    }

    public static void setUserID(String userId) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
