/*
 * Supplies the device's identity and locale values. getAppUUID builds its seed from deviceID, so
 * the device id must be readable before the first UUID is stored. After that, the stored UUID is
 * returned and deviceID no longer affects it. encryDeviceID passes deviceID's output through
 * AES256Util and turns any failure into "". The country and language getters share getLocale,
 * which takes the first configured locale and falls back to the JVM default.
 */
package com.pelvavio.rainbow.topg.com;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;

import com.pelvavio.rainbow.topg.pref.store.StoreAPPUUID;
import com.pelvavio.rainbow.topg.util.AES256Util;
import com.pelvavio.rainbow.topg.util.CLog;

import java.util.Locale;
import java.util.UUID;

/**
 * 단말 정보: 앱 UUID, 단말 ID, 단말 국가/언어
 */
public class DeviceInfo {

	/**
	 * APP 구분을 위한 UUID. It is kept in StoreAPPUUID; when none is stored yet, one is made from
	 * the package name and the device id (so the same device gives the same value) and saved.
	 * It is 36 chars long and must stay stable: AES256Util takes its first 16 chars as key and IV
	 * for everything in StoreM and StoreIDS. It must not use StoreM (StoreM decrypts with it).
	 */
	public static String getAppUUID(Context context) {
		// An empty stored value counts as absent, so it also leads to a new UUID being made and
		// saved.
		String uuid = StoreAPPUUID.get(context, "");
		if ("".equals(uuid)) {
			String seed = context.getPackageName() + ":" + deviceID(context);
			// nameUUIDFromBytes is deterministic, so the same package and device id always give
			// the same 36-char hyphenated string.
			uuid = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
			// Once saved, this value is reused even if deviceID later returns something else.
			StoreAPPUUID.save(context, uuid);
		}
		return uuid;
	}

	/**
	 * 단말 ID: Settings.Secure.ANDROID_ID. A device without one (an emulated host) gets a fixed
	 * 16 hex-digit id made from its build.
	 */
	public static String deviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || "".equals(id)) {
			String build = Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.FINGERPRINT;
			// Removing the hyphens leaves 32 hex digits, and only the first 16 are kept.
			id = UUID.nameUUIDFromBytes(build.getBytes()).toString().replace("-", "").substring(0, 16);
		}
		return id;
	}

	/**
	 * 단말 ID encrypted with the app key (AES256Util), for support mails. "" if it fails.
	 */
	public static String encryDeviceID(Context context) {
		try {
			// Any exception is caught, including one from key setup inside AES256Util, so callers
			// always get a String.
			return AES256Util.aesEncode(context, deviceID(context));
		} catch (Exception e) {
			CLog.d("DeviceInfo encryDeviceID:" + e.getMessage());
			return "";
		}
	}

	/**
	 * 단말 국가 코드: upper-case 2 letters of the device locale ("" if none).
	 *
	 * @param appCode true: in the app's own codes, which differ from ISO for the United Kingdom
	 *                ("UK") and Vietnam ("VI").
	 */
	public static String getDeviceCountres(Context context, boolean appCode) {
		// Locale.ENGLISH keeps the case mapping independent of the device's own locale rules.
		String country = getLocale(context).getCountry().toUpperCase(Locale.ENGLISH);
		if (appCode) {
			// For example, en_GB gives "UK" when appCode is true and "GB" when it is false.
			if ("GB".equals(country)) {
				country = "UK";
			} else if ("VN".equals(country)) {
				country = "VI";
			}
		}
		return country;
	}

	/**
	 * 단말 언어 코드, lower-case 2 letters ("ko", "ja", "vi", ...).
	 *
	 * @param onlyFirst true: the device's (first) language. false: every language of the device
	 *                  locale list, ","-joined without repeats ("ko,en"), or null if there is none.
	 */
	public static String getDeviceLanguages(Context context, boolean onlyFirst) {
		if (onlyFirst) {
			return getLocale(context).getLanguage().toLowerCase(Locale.ENGLISH);
		}
		LocaleListCompat locales = ConfigurationCompat.getLocales(context.getResources().getConfiguration());
		String lans = "";
		for (int i = 0; i < locales.size(); i++) {
			String lan = locales.get(i).getLanguage().toLowerCase(Locale.ENGLISH);
			// Wrapping both sides in commas matches whole codes only. For example, ko-KR, en-US,
			// en-GB gives "ko", then "ko,en", and the second "en" is skipped.
			if (!"".equals(lan) && !("," + lans + ",").contains("," + lan + ",")) {
				lans = "".equals(lans) ? lan : lans + "," + lan;
			}
		}
		// An empty result is turned into null, not "", so callers must check for null.
		return "".equals(lans) ? null : lans;
	}

	private static Locale getLocale(Context context) {
		LocaleListCompat locales = ConfigurationCompat.getLocales(context.getResources().getConfiguration());
		// A list with a null first entry also falls back to Locale.getDefault().
		if (locales.size() > 0 && locales.get(0) != null) {
			return locales.get(0);
		}
		return Locale.getDefault();
	}
}
