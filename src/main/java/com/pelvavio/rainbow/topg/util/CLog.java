/*
 * Writes debug output under one fixed tag and lets a developer inspect the app's stored preference
 * values in three ways. The static level methods i, d and e, and the instance method show, print
 * nothing unless setUseLog(true) has been called; until then logEnabled is false. printM sends a
 * snapshot of about forty stored keys to the debug log. alertM shows the same snapshot in a
 * dialog, and getMemSourcesString returns each entry's raw stored form as a string. All three dump
 * methods hard-code the same key list in the same order, so adding or renaming a key means editing
 * all three.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.pref.store.StoreAPPUUID;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;

public class CLog {
	/**
	 * Every line written by i, d and e goes under this one tag, so the whole output can be
	 * filtered by a single tag.
	 */
	private static String logTag = "TOP_G";
	/**
	 * This is shared by every caller in the process and starts as false, so nothing is logged
	 * until setUseLog(true) runs. It gates only i, d, e and show; getMemSourcesString and alertM
	 * ignore it.
	 */
	private static Boolean logEnabled = false;
	/**
	 * This is used only by show, as both the Toast's context and the source of the class name in
	 * the message prefix.
	 */
	private Context context = null;

	public CLog(Context context) {
		this.context = context;
	}

	/**
	 * This switches logging on or off for the whole process at once, because the flag is static
	 * and read on every logging call.
	 */
	public static void setUseLog(boolean use) {
		logEnabled = use;
	}

	/**
	 * This shows msg as a long Toast prefixed with the fully qualified class name of the context,
	 * for example "com.x.MainActivity: saved". When logging is on, context must be non-null
	 * because getClass() is called on it.
	 */
	public void show(String msg) {
		if (logEnabled) {
			Toast.makeText(context, context.getClass().getName() + ": " + msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This writes at info level in the form event(info) :msg. For example, i("login", "uid", "ok")
	 * logs "login(uid) :ok" under TOP_G.
	 */
	public static void i(String event, String info, String msg) {
		if (logEnabled) {
			Log.i(logTag, event + "(" + info + ") :" + msg);
		}
	}

	public static void d(String event, String info, String msg) {
		if (logEnabled) {
			Log.d(logTag, event + "(" + info + ") :" + msg);
		}
	}

	/**
	 * This overload skips the event(info) framing and prefixes the text with " Simple :". printM
	 * routes each of its lines through it.
	 */
	public static void d(String msg) {
		if (logEnabled) {
			Log.d(logTag, " Simple :" + msg);
		}
	}
	
	/**
	 * This uses the same event(info) :msg layout as i and d, but at error level.
	 */
	public static void e(String event, String info, String msg) {
		if (logEnabled) {
			Log.e(logTag, event + "(" + info + ") :" + msg);
		}
	}

	/**
	 * This dumps the stored settings to the debug log, one d() call per key, grouped under
	 * SETTING, USER, POINT, LIMIT1, LIMIT2 and BlindDate headers. Java evaluates each argument
	 * before d checks the flag, so every store read still runs when logging is off. Only the
	 * output is suppressed.
	 */
	public static void printM(Context con) {
		d("----------- SETTING ---------");
		d("---- ids:" + StoreIDS.get(con, -1));
		d("---- app_uuid:" + StoreAPPUUID.get(con, ""));
		d("---- DEVICE_ID_S:" + StoreM.getString(con, "SS_DEVICEIDS", ""));
		d("---- ACTIVITY_B:" + StoreM.getBoolean(con, "SS_ACTIVITYB", false));
		d("---- EVSYS_COMPLITE_B:" + StoreM.getBoolean(con, "SS_EVSYSCOMPLITEB", false));
		d("---- COMPLAINTS_B:" + StoreM.getBoolean(con, "SS_COMPLAINTSB", false));
		d("---- COMPLAINTS_DATE_L:" + StoreM.getLong(con, "SS_COMPLAINTSDATEL", 0l));
		d("---- EVSYS_POINT_COMPLITE_B:" + StoreM.getBoolean(con, "SS_EVSYSPOINTCOMPLITEB", false));
		d("---- NEW_APP_VER_F:" + StoreM.getFloat(con, "SS_NEWAPPVERF", -1.0F));
		d("---- SYSTEM_CHECK_B:" + StoreM.getBoolean(con, "SS_SYSTEMCHECKB", false));
		d("---- SYSTEM_CHECK_START_DATE_L:" + StoreM.getLong(con, "SS_SYSTEMCHECKSTARTDATEL", 0l));
		d("---- GCM_REGID_S:" + StoreM.getString(con, "SS_GCMREGIDS", ""));
		// The fallback here is Integer.MIN_VALUE, which differs from the 0 or -1 used for the
		// other ints, so this key keeps its own fallback in both dumps.
		d("---- GCM_CONFIRM_VER_CODE_I:" + StoreM.getInt(con, "SS_GCMCONFIRMVERCODEI", Integer.MIN_VALUE));
		d("---- GCM_REG_B:" + StoreM.getBoolean(con, "SS_GCMREGB", false));
		d("---- GCM_PUSH_TEST_B:" + StoreM.getBoolean(con, "SS_GCMPUSHTESTB", false));
		d("---- SAVE_LOGIN_L:" + StoreM.getLong(con, "SS_SAVELOGINL", 0l));
		d("----------- USER ---------");
		d("---- COUNTRY_CODE_S:" + StoreM.getString(con, "SU_COUNTRYCODES", ""));
		d("---- AGE_I:" + StoreM.getInt(con, "SU_AGEI", -1));
		d("---- LOCAL_S:" + StoreM.getString(con, "SU_LOCALS", ""));
		d("---- FAV_TYPE_S:" + StoreM.getString(con, "SU_FAVTYPES", ""));
		d("---- MY_AUTH_B:" + StoreM.getBoolean(con, "SU_MYAUTHB", false));
		d("----------- POINT ---------");
		d("---- POINT_I:" + StoreM.getInt(con, "SU_POINTI", 0));
		d("----------- LIMIT1 ---------");
		// This is one of the few longs given -1 as its fallback instead of 0. alertM passes the
		// same -1, so the two dumps print identical values.
		d("---- LAST_SEND_TIME_L:" + StoreM.getLong(con, "SL_LASTSENDTIMEL", -1l));
		d("---- STOP_ING_B:" + StoreM.getBoolean(con, "SL_STOPINGB", false));
		d("---- STOP_FOREVER_B:" + StoreM.getBoolean(con, "SL_STOPFOREVERB", false));
		d("---- STOP_FOREVER_REASON_S:" + StoreM.getString(con, "SL_STOPFOREVERREASONS", ""));
		d("---- STOP_CNT_I:" + StoreM.getInt(con, "SL_STOPCNTI", 0));
		d("----------- LIMIT2 ---------");
		d("---- PHOTO_SEND_TIME_L:" + StoreM.getLong(con, "SL_PHOTOSENDTIMEL", 0l));
		d("---- PHOTO_SEND_CNT_I:" + StoreM.getInt(con, "SL_PHOTOSENDCNTI", 0));
		d("---- MSG_RE_SEND_LIMIT_TIME_L:" + StoreM.getLong(con, "SL_MSGRESENDLIMITTIMEL", 0l));
		d("---- MSG_RE_CON_LIMIT_TIME_L:" + StoreM.getLong(con, "SL_MSGRECONLIMITTIMEL", 0l));
		d("---- MEGAPHONE_REG_TIME_TM:" + StoreM.getLong(con, "SL_MEGAPHONEREGTIMETM", 0l));
		d("---- MEGAPHONE_REPLY_TIME_L:" + StoreM.getLong(con, "SL_MEGAPHONEREPLYTIMEL", 0l));
		d("---- MEGAPHONE_REPLY_CNT_I:" + StoreM.getInt(con, "SL_MEGAPHONEREPLYCNTI", 0));
		d("---- AD_VIDEO_REWARD_TIME_L:" + StoreM.getLong(con, "SL_ADVIDEOREWARDTIMEL", 0l));
		d("---- QNA_REWARD_TIME_L:" + StoreM.getLong(con, "SL_QNAREWARDTIMEL", 0l));
		d("---- PASS_BLIND_DATE_B:" + StoreM.getBoolean(con, "SL_PASSBLINDDATEB", false));
		// This count falls back to 5 rather than 0, and alertM uses the same 5. Any change must be
		// made in both places to keep the two dumps consistent.
		d("---- BLIND_DATE_COUNT_I:" + StoreM.getInt(con, "SL_BLINDDATECOUNTI", 5));
		d("---- USE_INSTAL_LIMIT_B:" + StoreM.getBoolean(con, "SL_USEINSTALLIMITB", false));
		d("---- INSTALL_INIT_TM_L:" + StoreM.getLong(con, "SL_INSTALLINITTML", 0l));
		d("----------- BlindDate ---------");
		d("---- LAST_APPLY_TIME_L:" + StoreM.getLong(con, "SBD_LASTAPPLYTIMEL", 0l));
	}

	/**
	 * This builds a report of each key's stored representation and does not check logEnabled. Each
	 * value goes through StoreM.getSource with "IS NULL" as the fallback and is wrapped in
	 * brackets, so an empty value shows as "[]" rather than vanishing.
	 */
	public static String getMemSourcesString(Context con) {
		String result = "";
		result += "----------- SETTING ---------" + "\n";
		// Here the ids source comes from StoreIDS.source instead of StoreM.getSource, so this line
		// does not use the "IS NULL" fallback.
		result += "---- ids:"+"[" + StoreIDS.source(con) + "]" + "\n";
		result += "---- app_uuid:"+"[" + StoreAPPUUID.get(con, "") + "]" + "\n";
		result += "---- DEVICE_ID_S:"+"[" + StoreM.getSource(con, "SS_DEVICEIDS", "IS NULL") + "]" + "\n";
		result += "---- ACTIVITY_B:"+"[" + StoreM.getSource(con, "SS_ACTIVITYB", "IS NULL") + "]" + "\n";
		result += "---- EVSYS_COMPLITE_B:"+"[" + StoreM.getSource(con, "SS_EVSYSCOMPLITEB", "IS NULL") + "]" + "\n";
		result += "---- COMPLAINTS_B:"+"[" + StoreM.getSource(con, "SS_COMPLAINTSB", "IS NULL") + "]" + "\n";
		result += "---- COMPLAINTS_DATE_L:"+"[" + StoreM.getSource(con, "SS_COMPLAINTSDATEL", "IS NULL") + "]" + "\n";
		result += "---- EVSYS_POINT_COMPLITE_B:"+"[" + StoreM.getSource(con, "SS_EVSYSPOINTCOMPLITEB", "IS NULL") + "]" + "\n";
		result += "---- NEW_APP_VER_F:"+"[" + StoreM.getSource(con, "SS_NEWAPPVERF", "IS NULL") + "]" + "\n";
		result += "---- SYSTEM_CHECK_B:"+"[" + StoreM.getSource(con, "SS_SYSTEMCHECKB", "IS NULL") + "]" + "\n";
		result += "---- SYSTEM_CHECK_START_DATE_L:"+"[" + StoreM.getSource(con, "SS_SYSTEMCHECKSTARTDATEL", "IS NULL") + "]" + "\n";
		result += "---- GCM_REGID_S:"+"[" + StoreM.getSource(con, "SS_GCMREGIDS", "IS NULL") + "]" + "\n";
		result += "---- GCM_CONFIRM_VER_CODE_I:"+"[" + StoreM.getSource(con, "SS_GCMCONFIRMVERCODEI", "IS NULL") + "]" + "\n";
		result += "---- GCM_REG_B:"+"[" + StoreM.getSource(con, "SS_GCMREGB", "IS NULL") + "]" + "\n";
		result += "---- GCM_PUSH_TEST_B:"+"[" + StoreM.getSource(con, "SS_GCMPUSHTESTB", "IS NULL") + "]" + "\n";
		// Each section ends with three newlines, which leaves two blank lines before the next
		// header. The final line ends with a single newline.
		result += "---- SAVE_LOGIN_L:"+"[" + StoreM.getSource(con, "SS_SAVELOGINL", "IS NULL") + "]" + "\n\n\n";
		
		result += "----------- USER ---------" + "\n";
		result += "---- COUNTRY_CODE_S:"+"[" + StoreM.getSource(con, "SU_COUNTRYCODES", "IS NULL") + "]" + "\n";
		result += "---- AGE_I:"+"[" + StoreM.getSource(con, "SU_AGEI", "IS NULL") + "]" + "\n";
		result += "---- LOCAL_S:"+"[" + StoreM.getSource(con, "SU_LOCALS", "IS NULL") + "]" + "\n";
		result += "---- FAV_TYPE_S:"+"[" + StoreM.getSource(con, "SU_FAVTYPES", "IS NULL") + "]" + "\n";
		result += "---- MY_AUTH_B:"+"[" + StoreM.getSource(con, "SU_MYAUTHB", "IS NULL") + "]" + "\n\n\n";
		
		result += "----------- POINT ---------" + "\n";
		result += "---- POINT_I:"+"[" + StoreM.getSource(con, "SU_POINTI", "IS NULL") + "]" + "\n\n\n";
		
		result += "----------- LIMIT1 ---------" + "\n";
		result += "---- LAST_SEND_TIME_L:"+"[" + StoreM.getSource(con, "SL_LASTSENDTIMEL", "IS NULL") + "]" + "\n";
		result += "---- STOP_ING_B:"+"[" + StoreM.getSource(con, "SL_STOPINGB", "IS NULL") + "]" + "\n";
		result += "---- STOP_FOREVER_B:"+"[" + StoreM.getSource(con, "SL_STOPFOREVERB", "IS NULL") + "]" + "\n";
		result += "---- STOP_FOREVER_REASON_S:"+"[" + StoreM.getSource(con, "SL_STOPFOREVERREASONS", "IS NULL") + "]" + "\n";
		result += "---- STOP_CNT_I:"+"[" + StoreM.getSource(con, "SL_STOPCNTI", "IS NULL") + "]" + "\n\n\n";
		
		result += "----------- LIMIT2 ---------" + "\n";
		result += "---- PHOTO_SEND_TIME_L:"+"[" + StoreM.getSource(con, "SL_PHOTOSENDTIMEL", "IS NULL") + "]" + "\n";
		result += "---- PHOTO_SEND_CNT_I:"+"[" + StoreM.getSource(con, "SL_PHOTOSENDCNTI", "IS NULL") + "]" + "\n";
		result += "---- MSG_RE_SEND_LIMIT_TIME_L:"+"[" + StoreM.getSource(con, "SL_MSGRESENDLIMITTIMEL", "IS NULL") + "]" + "\n";
		result += "---- MSG_RE_CON_LIMIT_TIME_L:"+"[" + StoreM.getSource(con, "SL_MSGRECONLIMITTIMEL", "IS NULL") + "]" + "\n";
		result += "---- MEGAPHONE_REG_TIME_TM:"+"[" + StoreM.getSource(con, "SL_MEGAPHONEREGTIMETM", "IS NULL") + "]" + "\n";
		result += "---- MEGAPHONE_REPLY_TIME_L:"+"[" + StoreM.getSource(con, "SL_MEGAPHONEREPLYTIMEL", "IS NULL") + "]" + "\n";
		result += "---- MEGAPHONE_REPLY_CNT_I:"+"[" + StoreM.getSource(con, "SL_MEGAPHONEREPLYCNTI", "IS NULL") + "]" + "\n";
		result += "---- AD_VIDEO_REWARD_TIME_L:"+"[" + StoreM.getSource(con, "SL_ADVIDEOREWARDTIMEL", "IS NULL") + "]" + "\n";
		result += "---- QNA_REWARD_TIME_L:"+"[" + StoreM.getSource(con, "SL_QNAREWARDTIMEL", "IS NULL") + "]" + "\n";
		result += "---- PASS_BLIND_DATE_B:"+"[" + StoreM.getSource(con, "SL_PASSBLINDDATEB", "IS NULL") + "]" + "\n";
		result += "---- BLIND_DATE_COUNT_I:"+"[" + StoreM.getSource(con, "SL_BLINDDATECOUNTI", "IS NULL") + "]" + "\n";
		result += "---- USE_INSTAL_LIMIT_B:"+"[" + StoreM.getSource(con, "SL_USEINSTALLIMITB", "IS NULL") + "]" + "\n";
		result += "---- INSTALL_INIT_TM_L:"+"[" + StoreM.getSource(con, "SL_INSTALLINITTML", "IS NULL") + "]" + "\n\n\n";
		
		result += "----------- BlindDate ---------" + "\n";
		// The keys, section order and labels here must match printM and alertM so the three views
		// can be compared line by line.
		result += "---- LAST_APPLY_TIME_L:"+"[" + StoreM.getSource(con, "SBD_LASTAPPLYTIMEL", "IS NULL") + "]" + "\n";

		// The string is built by repeated concatenation, so each += copies the text built so far.
		// That cost is acceptable for a fixed list of about forty short lines.
		return result;
	}
	
	/**
	 * This builds the same snapshot as printM, with the same getters and fallbacks, as one
	 * newline-separated string and shows it through UbigUtil.infoDialog. It does not check
	 * logEnabled, so the dialog appears whenever this is called. con is used for the store reads
	 * and is also passed to the dialog.
	 */
	public static void alertM(Context con) {
		String result = "";
		result += "----------- SETTING ---------" + "\n";
		result += "---- ids:" + StoreIDS.get(con, -1) + "\n";
		result += "---- app_uuid:" + StoreAPPUUID.get(con, "") + "\n";
		result += "---- DEVICE_ID_S:" + StoreM.getString(con, "SS_DEVICEIDS", "") + "\n";
		result += "---- ACTIVITY_B:" + StoreM.getBoolean(con, "SS_ACTIVITYB", false) + "\n";
		result += "---- EVSYS_COMPLITE_B:" + StoreM.getBoolean(con, "SS_EVSYSCOMPLITEB", false) + "\n";
		result += "---- COMPLAINTS_B:" + StoreM.getBoolean(con, "SS_COMPLAINTSB", false) + "\n";
		result += "---- COMPLAINTS_DATE_L:" + StoreM.getLong(con, "SS_COMPLAINTSDATEL", 0l) + "\n";
		result += "---- EVSYS_POINT_COMPLITE_B:" + StoreM.getBoolean(con, "SS_EVSYSPOINTCOMPLITEB", false) + "\n";
		result += "---- NEW_APP_VER_F:" + StoreM.getFloat(con, "SS_NEWAPPVERF", -1.0F) + "\n";
		result += "---- SYSTEM_CHECK_B:" + StoreM.getBoolean(con, "SS_SYSTEMCHECKB", false) + "\n";
		result += "---- SYSTEM_CHECK_START_DATE_L:" + StoreM.getLong(con, "SS_SYSTEMCHECKSTARTDATEL", 0l) + "\n";
		result += "---- GCM_REGID_S:" + StoreM.getString(con, "SS_GCMREGIDS", "") + "\n";
		result += "---- GCM_CONFIRM_VER_CODE_I:" + StoreM.getInt(con, "SS_GCMCONFIRMVERCODEI", Integer.MIN_VALUE) + "\n";
		result += "---- GCM_REG_B:" + StoreM.getBoolean(con, "SS_GCMREGB", false) + "\n";
		result += "---- GCM_PUSH_TEST_B:" + StoreM.getBoolean(con, "SS_GCMPUSHTESTB", false) + "\n";
		// Section breaks use three newlines, matching getMemSourcesString, so both reports have
		// the same shape.
		result += "---- SAVE_LOGIN_L:" + StoreM.getLong(con, "SS_SAVELOGINL", 0l) + "\n\n\n";
		
		result += "----------- USER ---------" + "\n";
		result += "---- COUNTRY_CODE_S:" + StoreM.getString(con, "SU_COUNTRYCODES", "") + "\n";
		result += "---- AGE_I:" + StoreM.getInt(con, "SU_AGEI", -1) + "\n";
		result += "---- LOCAL_S:" + StoreM.getString(con, "SU_LOCALS", "") + "\n";
		result += "---- FAV_TYPE_S:" + StoreM.getString(con, "SU_FAVTYPES", "") + "\n";
		result += "---- MY_AUTH_B:" + StoreM.getBoolean(con, "SU_MYAUTHB", false) + "\n\n\n";
		
		result += "----------- POINT ---------" + "\n";
		result += "---- POINT_I:" + StoreM.getInt(con, "SU_POINTI", 0) + "\n\n\n";
		
		result += "----------- LIMIT1 ---------" + "\n";
		result += "---- LAST_SEND_TIME_L:" + StoreM.getLong(con, "SL_LASTSENDTIMEL", -1l) + "\n";
		result += "---- STOP_ING_B:" + StoreM.getBoolean(con, "SL_STOPINGB", false) + "\n";
		result += "---- STOP_FOREVER_B:" + StoreM.getBoolean(con, "SL_STOPFOREVERB", false) + "\n";
		result += "---- STOP_FOREVER_REASON_S:" + StoreM.getString(con, "SL_STOPFOREVERREASONS", "") + "\n";
		result += "---- STOP_CNT_I:" + StoreM.getInt(con, "SL_STOPCNTI", 0) + "\n\n\n";
		
		result += "----------- LIMIT2 ---------" + "\n";
		result += "---- PHOTO_SEND_TIME_L:" + StoreM.getLong(con, "SL_PHOTOSENDTIMEL", 0l) + "\n";
		result += "---- PHOTO_SEND_CNT_I:" + StoreM.getInt(con, "SL_PHOTOSENDCNTI", 0) + "\n";
		result += "---- MSG_RE_SEND_LIMIT_TIME_L:" + StoreM.getLong(con, "SL_MSGRESENDLIMITTIMEL", 0l) + "\n";
		result += "---- MSG_RE_CON_LIMIT_TIME_L:" + StoreM.getLong(con, "SL_MSGRECONLIMITTIMEL", 0l) + "\n";
		result += "---- MEGAPHONE_REG_TIME_TM:" + StoreM.getLong(con, "SL_MEGAPHONEREGTIMETM", 0l) + "\n";
		result += "---- MEGAPHONE_REPLY_TIME_L:" + StoreM.getLong(con, "SL_MEGAPHONEREPLYTIMEL", 0l) + "\n";
		result += "---- MEGAPHONE_REPLY_CNT_I:" + StoreM.getInt(con, "SL_MEGAPHONEREPLYCNTI", 0) + "\n";
		result += "---- AD_VIDEO_REWARD_TIME_L:" + StoreM.getLong(con, "SL_ADVIDEOREWARDTIMEL", 0l) + "\n";
		result += "---- QNA_REWARD_TIME_L:" + StoreM.getLong(con, "SL_QNAREWARDTIMEL", 0l) + "\n";
		result += "---- PASS_BLIND_DATE_B:" + StoreM.getBoolean(con, "SL_PASSBLINDDATEB", false) + "\n";
		result += "---- BLIND_DATE_COUNT_I:" + StoreM.getInt(con, "SL_BLINDDATECOUNTI", 5) + "\n";
		result += "---- USE_INSTAL_LIMIT_B:" + StoreM.getBoolean(con, "SL_USEINSTALLIMITB", false) + "\n";
		result += "---- INSTALL_INIT_TM_L:" + StoreM.getLong(con, "SL_INSTALLINITTML", 0l) + "\n\n\n";
		
		result += "----------- BlindDate ---------" + "\n";
		// This last entry has no trailing newline, unlike the final line of getMemSourcesString,
		// so the dialog text ends directly on the value.
		result += "---- LAST_APPLY_TIME_L:" + StoreM.getLong(con, "SBD_LASTAPPLYTIMEL", 0l);

		// The dialog is the only output of this method; nothing is written to the log, so it works
		// even with logging disabled.
		UbigUtil.infoDialog(con, result);
	}
}
