/*
 * Stand-in for the IGAWorks Adpopcorn offer wall (com.igaworks.adpopcorn.IgawAdpopcorn), which no
 * package registry serves. Only the member the app calls. No offer wall can be had here, so
 * nothing is shown and the caller's screen stays as it is.
 */
package com.igaworks.adpopcorn;

import android.content.Context;
import android.util.Log;

public class IgawAdpopcorn {

    private IgawAdpopcorn() {
    }

    public static void openOfferWall(Context context) {
        Log.d("IgawAdpopcorn", "offer wall not available here; nothing shown");
    }
}
