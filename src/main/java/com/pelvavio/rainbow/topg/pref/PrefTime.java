/*
 * Static helpers over one app-private SharedPreferences file, used for time-sync entries. Each
 * write opens a new editor, puts one value and commits it; each read returns the stored value or
 * the caller's default. All methods reach the file through getPreferences, so they share the same
 * storage.
 */
package com.pelvavio.rainbow.topg.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefTime {

	/**
	 * Values are stored under this file name, so renaming it leaves earlier values unreachable.
	 */
	public static final String PREF_NAME = "TIME_PREFERENCES";
	public static final int MODE = Context.MODE_PRIVATE;

	/** 서버시간과 단말시간 동기화 타입 */
	public static final String SYNC_SERVER_TIME_L = "SYNCSERVERTIME";

	/** 디바이스와 서버간 시차 분 */
	public static final String DIF_DEVICE_SERVER_MINUTE_L = "DIFDEVICESERVERMINUTE";

	/**
	 * commit() writes to storage before it returns, so a read made right after this call sees the
	 * new value.
	 */
	public static void writeBoolean(Context context, String key, boolean value) {
		getEditor(context).putBoolean(key, value).commit();
	}

	public static boolean readBoolean(Context context, String key,
			boolean defValue) {
		// A key written with one typed method must be read with the same type, since
		// SharedPreferences throws ClassCastException on a type mismatch.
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
	 * Android caches the SharedPreferences instance for each name within a process, so calling
	 * this on every read or write reuses one object.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, MODE);
	}

	/**
	 * Each call returns a new Editor, and its changes take effect only once commit or apply is
	 * called.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

}
