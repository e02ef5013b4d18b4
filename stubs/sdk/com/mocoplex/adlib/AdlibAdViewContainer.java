/*
 * Stand-in for the Adlib ad SDK's AdlibAdViewContainer (com.mocoplex.adlib), which no package
 * registry serves. The app only names the type; here it is an empty layout that never shows an ad.
 */
package com.mocoplex.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout {

    public AdlibAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
