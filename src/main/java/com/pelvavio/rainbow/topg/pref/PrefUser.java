/*
 * Static helpers over a second app-private SharedPreferences file holding user, registration and
 * TV-recognition-stop settings. Each write opens a new editor, puts one value and commits it
 * synchronously. Each read returns the stored value or the caller's default. Since the file name
 * differs from the time preferences, both can use the same key strings without clashing.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUser {

	/**
	 * Renaming this file hides every value written under the old name.
	 */
	public static final String PREF_NAME = "USER_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	/** 국가 코드 */
	public static final String COUNTRY_CODE_S = "COUNTRYCODE";

	/** TV 인식정지 */
	public static final String STOP_FOREVER_B = "STOPFOREVER";

	/** TV 인식정지 사유 */
	public static final String STOP_REPORT_TYPE_NAME_S = "STOPREPORTTYPENAME";

	/** TV 인식정지 사유 기타 */
	public static final String STOP_FOREVER_REASON_S = "STOPFOREVERREASON";

	/** TV 인식정지 진행된 날짜 */
	public static final String STOP_END_DT_S = "STOPENDDT";

	/** TV 인식정지가 동작중이거나 아닌것을 알기위함 */
	public static final String STOP_ING_B = "STOPING";

	/** TV 인식정지 한 횟수 */
	public static final String STOP_CNT_I = "STOPCNT";

	/** 등록완료 후 가입자를 위한 IDS value key */
	public static final String IDS_I = "IDS";

	/**
	 * Nothing in this class ties a key to a type. The caller picks the typed method, and reading a
	 * key with a different type than it was written with throws ClassCastException.
	 */
	public static final String FAV_TYPE_S = "FAV_TYPE";
	/** 나이 */
	public static final String AGE_I = "AGE";
	/** 채널 지역 */
	public static final String LOCAL_S = "LOCAL";

	/** 마지막 전송시간 */
	public static final String LAST_SEND_TIME_L = "LASTSENDTIME";

	/** 서버에서 인증이 완료됬는지 안됬는지 구분하기 위함 */
	public static final String MY_AUTH_B = "MYAUTHB";
	
	/**
	 * commit() blocks until the value is on storage, and its boolean result is not passed back to
	 * the caller.
	 */
	public static void writeBoolean(Context context, String key, boolean value) {
		getEditor(context).putBoolean(key, value).commit();
	}

	public static boolean readBoolean(Context context, String key,
			boolean defValue) {
		// Returns defValue only when the key is absent. A stored false is returned as false.
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void writeInteger(Context context, String key, int value) {
		getEditor(context).putInt(key, value).commit();
	}

	public static int readInteger(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void writeString(Context context, String key, String value) {
		getEditor(context).putString(key, value).commit();
	}

	public static String readString(Context context, String key,
			String defValue) {
		// A null defValue comes back as null when the key is missing, so callers may need to check
		// for null.
		return getPreferences(context).getString(key, defValue);
	}

	public static void writeFloat(Context context, String key, float value) {
		getEditor(context).putFloat(key, value).commit();
	}

	public static float readFloat(Context context, String key, float defValue) {
		return getPreferences(context).getFloat(key, defValue);
	}

	public static void writeLong(Context context, String key, long value) {
		getEditor(context).putLong(key, value).commit();
	}

	public static long readLong(Context context, String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}

	/**
	 * Each call goes through the Context, and Android returns the same cached instance for this
	 * name within a process.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * The returned Editor holds pending changes until commit or apply is called on it.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}
	
}
