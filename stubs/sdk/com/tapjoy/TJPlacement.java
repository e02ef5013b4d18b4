/*
 * Stand-in for the Tapjoy SDK's TJPlacement (com.tapjoy), which no package registry serves. Only
 * the members the app calls. No content can be had here: requestContent() answers as Tapjoy does
 * when it has nothing to show (request succeeded, no content available), posted to the main thread
 * as the real answer would arrive later, and nothing is ever shown.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void requestContent() {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    /** There is never content to show. */
    public void showContent() {
    }
}
