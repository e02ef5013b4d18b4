/*
 * Opens the app-private RANDCALL_PREFERENCES file through the given Context, with nothing cached
 * here.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 랜덤콜 표시 숫자. Keys: INITRANUSERTIMEL(L), INITRANUSERI(I).
 */
public class PrefRandCall {

	public static final String PREF_NAME = "RANDCALL_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * Changes made on this Editor are saved only after commit() or apply().
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
