/*
 * Opens SETTING_PREFERENCES, one app-private file that holds both the live settings and the legacy
 * keys. Callers read through getPreferences and write through getEditor with the key strings they
 * spell out themselves.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 설정 (plain SharedPreferences, literal keys).
 * Live: USEPASSWORD(B), PASSWORD(S), PAPERSTOP(B), PUSHMSG/PUSHSOUND/PUSHPOPUP(B, default true),
 * CHECKSTARTACT(B), CHECKSTARTACTTYPES(S, e.g. "#130#140").
 * Legacy, copied into StoreM once by MainActivity: APPUUID, YAKAGREEV1, ACTIVITYB, DEVICEID,
 * EVSYSCOMPLITE, COMPLAINTS, COMPLAINTSDATE, EVSYSPOINTCOMPLITE, NEWAPPVER, SYSTEMCHECK,
 * SYSTEMCHECKSTARTDATE, GCMREGID, GCMCONFIRMVERCODE, GCMREG, GCMPUSHTEST, SAVELOGINL.
 */
public class PrefSetting {

	public static final String PREF_NAME = "SETTING_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	/**
	 * The same name and mode always give the same file, so a value written through one Editor is
	 * seen by every later reader.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * Nothing is stored until commit() or apply() is called on the returned Editor.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
