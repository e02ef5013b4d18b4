/*
 * Stores one int ID encrypted in an app-private file. save turns the number into decimal text,
 * encrypts it with AES256Util and writes the result. get reads the file, decrypts it and parses
 * the int. source returns the stored ciphertext text without decrypting it. Failures are logged
 * and never thrown, except a parse failure in get.
 */
package com.pelvavio.rainbow.topg.pref.store;

import android.content.Context;

import com.pelvavio.rainbow.topg.util.AES256Util;
import com.pelvavio.rainbow.topg.util.CLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 
 * UBIG 용 고유 ID 
 * 
 */
public class StoreIDS {

	/**
	 * This is a file name in app storage. It is separate from any SharedPreferences key with the
	 * same text.
	 */
	private static final String MIMS_IDS = "IDS";
	
	public static void save(Context context, int src) {
		FileOutputStream fos;
		try {
			// For example, 42 becomes "42", and that text is what gets encrypted.
			String plainText = Integer.toString(src);
			fos = context.openFileOutput(MIMS_IDS, Context.MODE_PRIVATE);
			// The encoded String is written with the default charset, and get reverses this with
			// new String(read) before calling aesDecode.
			fos.write(AES256Util.aesEncode(context, plainText).getBytes());
			fos.close();
		} catch (UnsupportedEncodingException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (InvalidKeyException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (BadPaddingException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (FileNotFoundException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		} catch (IOException e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		}
	}

	/**
	 * Returns defaultValue when no file bytes could be read or they do not decrypt. Otherwise the
	 * result comes from decrypting and parsing them.
	 */
	public static int get(Context context, int defaultValue) {
		FileInputStream fis;
		byte[] read = null;
		try {
			fis = context.openFileInput(MIMS_IDS);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Collects the whole file in 1024-byte chunks before any decryption.
			for (int n; (n = fis.read(buf)) != -1;)
				out.write(buf, 0, n);
			read = out.toByteArray();
			fis.close();
		} catch (FileNotFoundException e) {
			CLog.d("StoreIDS \uc800\uc7a5 \ud30c\uc77c \uc5c6\uc74c ");
		} catch (Exception e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		}
		String temp = null;
		// read stays null when the file is missing or reading failed, and in that case
		// defaultValue is returned unchanged.
		if (read != null) {
			try {
				temp = AES256Util.aesDecode(context, new String(read));
			} catch (UnsupportedEncodingException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (NoSuchPaddingException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (InvalidKeyException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			} catch (BadPaddingException e) {
				android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
			}
			// If the decrypted text is not a decimal int, Integer.parseInt throws
			// NumberFormatException, which this method does not catch.
			if (temp != null)
				defaultValue = Integer.parseInt(temp);
		}
		return defaultValue;
	}

	/**
	 * Returns the stored encrypted text as it is, for example to report or compare it, and returns
	 * null rather than a default when the file is missing or unreadable.
	 */
	public static String source(Context context) {
		FileInputStream fis;
		byte[] read = null;
		try {
			fis = context.openFileInput(MIMS_IDS);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = fis.read(buf)) != -1;)
				out.write(buf, 0, n);
			read = out.toByteArray();
			fis.close();
		} catch (FileNotFoundException e) {
			CLog.d("StoreIDS \uc800\uc7a5 \ud30c\uc77c \uc5c6\uc74c ");
		} catch (Exception e) {
			android.util.Log.e("StoreIDS", "Exception:" + e.getMessage());
		}
		// An empty file gives an empty string here, not null.
		return read != null ? new String(read) : null;
	}
}
