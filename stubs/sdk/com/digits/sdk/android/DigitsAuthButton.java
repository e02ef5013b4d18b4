/*
 * Stand-in for the Digits SDK's DigitsAuthButton (com.digits.sdk.android), which no package
 * registry serves. Only the members the app calls. A click "signs in" without any screen or
 * network: it hands the callback the phone number set through Digits.setNextResultForTest, or a
 * DigitsException when none was set. The answer is posted to the main thread, as the real one
 * would arrive after the sign-in screen.
 */
package com.digits.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button implements View.OnClickListener {
    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    /** There is no sign-in screen to theme. */
    public void setAuthTheme(int themeResId) {
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        final AuthCallback cb = callback;
        if (cb == null) return;

        final String phoneNumber = Digits.takeNextResult();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumber != null) {
                    cb.success(new DigitsSession(phoneNumber), phoneNumber);
                } else {
                    cb.failure(new DigitsException("Phone sign-in is not available here (cancelled)"));
                }
            }
        });
    }
}
