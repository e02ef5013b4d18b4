/*
 * Keeps one string in an app-private file. save replaces the whole file with the string's bytes.
 * get reads every byte back and returns them as a string, or returns the default when the file is
 * missing or cannot be read. Errors are logged and never thrown to the caller.
 */
package com.pelvavio.rainbow.topg.pref.store;

import android.content.Context;

import com.pelvavio.rainbow.topg.util.CLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * APP 구분을 위한 UUID
 * 
 */
public class StoreAPPUUID {

	private static final String APPUUID = "APP_UUID";
	
	public static void save(Context context, String src) {
		FileOutputStream fos;
		try {
			// MODE_PRIVATE truncates any existing file, so each save replaces the old value
			// entirely.
			fos = context.openFileOutput(APPUUID, Context.MODE_PRIVATE);
			fos.write(src.getBytes());
			fos.close();
		} catch (UnsupportedEncodingException e) {
			android.util.Log.e("StoreAPPUUID", "Exception:" + e.getMessage());
		} catch (FileNotFoundException e) {
			android.util.Log.e("StoreAPPUUID", "Exception:" + e.getMessage());
		} catch (IOException e) {
			android.util.Log.e("StoreAPPUUID", "Exception:" + e.getMessage());
		}
	}

	public static String get(Context context, String defaultValue) {
		FileInputStream fis;
		byte[] read = null;
		try {
			fis = context.openFileInput(APPUUID);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1, so values of any length are
			// collected whole.
			for (int n; (n = fis.read(buf)) != -1;)
				out.write(buf, 0, n);
			read = out.toByteArray();
			fis.close();
		} catch (FileNotFoundException e) {
			CLog.d("StoreAPPUUID \uc800\uc7a5 \ud30c\uc77c \uc5c6\uc74c ");
		} catch (Exception e) {
			android.util.Log.e("StoreAPPUUID", "Exception:" + e.getMessage());
		}
		// An existing but empty file gives an empty string, not defaultValue.
		return read != null ? new String(read) : defaultValue;
	}
}
