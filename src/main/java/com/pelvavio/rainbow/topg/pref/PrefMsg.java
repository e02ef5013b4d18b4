/*
 * Opens the app-private MSG_PREFERENCES file for the message-sending conditions through the
 * caller's Context.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 쪽지 보내기 조건. Keys (all S): TYPEFAV "H"/"A", USEAGE "N"/"Y", USELOCAL "N"/"Y".
 */
public class PrefMsg {

	public static final String PREF_NAME = "MSG_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * The returned Editor's changes are kept only once commit() or apply() is called.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
