/*
 * No-argument callback, so no event data reaches the implementer.
 */
package com.pelvavio.rainbow.topg.com.component;

/**
 * Click on DigitsRegisterButton.
 */
public interface OnDigitsOneStepClickListener {

	void click();
}
