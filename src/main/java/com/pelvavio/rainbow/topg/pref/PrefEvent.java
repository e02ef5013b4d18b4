/*
 * Gives access to the app-private EVENT_PREFERENCES file. Both methods take a Context because the
 * class keeps no state of its own.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 무료 충전 이벤트. Keys: COMPLETEDUR3B, COMPLETEDUR7B, COMPLETEDUR30B, GTINGFINISH,
 * GTINGJOININ (all B).
 */
public class PrefEvent {

	public static final String PREF_NAME = "EVENT_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * A write goes through the returned Editor and takes effect only after commit() or apply() is
	 * called on it.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
