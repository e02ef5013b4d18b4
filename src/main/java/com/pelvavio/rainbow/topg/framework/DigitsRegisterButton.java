/*
 * A Digits sign-in button styled with the app colour and text, whose tap behaviour is gated. While
 * its clickable flag is false, taps go to an OnDigitsOneStepClickListener instead of starting the
 * Digits flow. Calling setClickable(true) lets later taps reach DigitsAuthButton's own handling.
 */
package com.pelvavio.rainbow.topg.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.digits.sdk.android.DigitsAuthButton;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.component.OnDigitsOneStepClickListener;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class DigitsRegisterButton extends DigitsAuthButton {
	/**
	 * Starts false, so by default taps never start the Digits flow.
	 */
	private boolean clickable = false;
	private OnDigitsOneStepClickListener oneStepClickListener = null;

	public DigitsRegisterButton(Context context) {
        super(context);
        init(context);
    }

    public DigitsRegisterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigitsRegisterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Styling is skipped in the layout editor preview.
        if (!isInEditMode()) {
        	this.setBackgroundColor(UbigUtil.getColor(context , R.color.colorPrimary));
    		this.setText(context.getString(R.string.act_auth_msg12));
    		this.setTextColor(UbigUtil.getColor(context, R.color.white));
        }
    }

    @Override
    public void onClick(View view) {
    	//재정의하여 외부에서 클릭할수 있도록 하기위해...
    	if(clickable) super.onClick(view); 
    	else {
    		// With no listener set, a tap while not clickable does nothing.
    		if(oneStepClickListener != null) oneStepClickListener.click();
    	}
    }

	@Override
	public boolean isClickable() {
		return clickable;
	}

	/**
	 * Only the internal flag changes; super.setClickable is not called, so View's own clickable
	 * property is untouched.
	 */
	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public OnDigitsOneStepClickListener getOnDigitsOneStepClickListener() {
		return oneStepClickListener;
	}

	public void setOnDigitsOneStepClickListener(
			OnDigitsOneStepClickListener listener) {
		this.oneStepClickListener = listener;
	}
}
