/*
 * Opens the app-private POINT_PREFERENCES file through the caller's Context, and keeps no state
 * between calls.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 포인트 (legacy; copied into StoreM once by MainActivity). Key: POINT(I).
 */
public class PrefPoint {

	public static final String PREF_NAME = "POINT_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * The Editor's changes reach the file only after commit() or apply().
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
