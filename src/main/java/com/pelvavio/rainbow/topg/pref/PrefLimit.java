/*
 * Opens LIMIT_PREFERENCES, a SharedPreferences file private to the app, through whatever Context
 * the caller passes.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 제한 값 (legacy; copied into StoreM once by MainActivity).
 * Keys: PHOTOSENDTIME(L), PHOTOSENDCNT(I), MSGRESENDLIMITTIME(L), MSGRECONLIMITTIME(L),
 * MEGAPHONEREPLYTIME(L), MEGAPHONEREPLYCNT(I), ADVIDEOREWARDTIME(L), QNAREWARDTIME(L),
 * PASSBLINDDATE(B), BLINDDATECOUNT(I), USEINSTALLIMIT(B), INSTALLINITTM(L).
 */
public class PrefLimit {

	public static final String PREF_NAME = "LIMIT_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	/**
	 * The same name and mode give the same file on every call, so values written through getEditor
	 * are the ones read back here.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * Nothing is saved until commit() or apply() is called on the Editor.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
