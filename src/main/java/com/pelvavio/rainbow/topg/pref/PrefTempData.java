/*
 * Opens the app-private TEMPDATA_PREFERENCES file, where flags that matter only while the app runs
 * are kept, through the caller's Context.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 실행 중 임시 값. Keys: ISNEWMSG(B) a new message arrived,
 * ISVIEWSUBMAINREADMAINB(B) the read screen is in view.
 */
public class PrefTempData {

	public static final String PREF_NAME = "TEMPDATA_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * The returned Editor's changes are kept only after commit() or apply().
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
