package com.pelvavio.rainbow.topg.com.data;

/**
 * Process-wide values.
 */
public class StaticData {

	/** 마지막 터치 시간 (UbigUtil.overlapTouch, ms) */
	public static long mLastClickTime = 0;
}
