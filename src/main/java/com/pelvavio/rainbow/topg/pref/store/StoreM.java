/*
 * An encrypted key-value store in which each key is its own app-private file holding the
 * AES256Util ciphertext of the value's text form. Typed put methods turn the value into text and
 * pass it to writeEncryptedValue. Typed getters pass the default's text to readDecryptedValue and
 * parse whatever comes back, so a missing file returns the default after a toString and parse
 * round trip. readDecryptedValue also reports an empty file to the server and shows a dialog, so
 * reads need a Context that can show one. getSource returns the stored text without decrypting it.
 */
package com.pelvavio.rainbow.topg.pref.store;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.util.AES256Util;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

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
 * 암호화 저장소
 * 
 * using AES256Util
 * 
 */
public class StoreM {

	private static final String TAG = "StoreM";

	public static void putString(Context context, String key, String value) {
		writeEncryptedValue(context, key, value);
	}

	public static String getString(Context context, String key, String defValue) {
		return readDecryptedValue(context, key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		writeEncryptedValue(context, key, Integer.toString(value));
	}

	/**
	 * For example, with no file and defValue 5, "5" goes in and 5 comes out. Stored text that
	 * decrypts to a non-integer makes parseInt throw NumberFormatException to the caller.
	 */
	public static int getInt(Context context, String key, int defValue) {
		return Integer.parseInt(readDecryptedValue(context, key,
				Integer.toString(defValue)));
	}

	public static void putLong(Context context, String key, long value) {
		writeEncryptedValue(context, key, Long.toString(value));
	}

	public static long getLong(Context context, String key, long defValue) {
		// For example, if the decrypted text is "abc" and defValue is 0, parsing fails, the
		// failure is reported with code 20004, and the method returns -1, not defValue.
		String temp = readDecryptedValue(context, key,
				Long.toString(defValue));
		long result = -1;
		try{
			result = Long.parseLong(temp);
		}catch(NumberFormatException e){
			// The report carries the key, the stored ID (or -1 if there is none), the text that
			// failed to parse and the default.
			UbigUtil.sendErrorMsgToServer(context, 20004, key, "["+StoreIDS.get(context, -1)+"] temp["+temp+"] defValue["+defValue+"]");
			e.printStackTrace();
		}
		
		return result;
	}

	public static void putFloat(Context context, String key, float value) {
		writeEncryptedValue(context, key, Float.toString(value));
	}

	public static float getFloat(Context context, String key, float defValue) {
		// Float.toString and parseFloat round-trip, so 1.5f is stored as "1.5" and read back as
		// 1.5f.
		return Float.parseFloat(readDecryptedValue(context, key,
				Float.toString(defValue)));
	}

	public static void putBoolean(Context context, String key, boolean value) {
		writeEncryptedValue(context, key, Boolean.toString(value));
	}

	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		// parseBoolean returns true only for "true" in any letter case, so any other decrypted
		// text reads as false and never throws.
		return Boolean.parseBoolean(readDecryptedValue(context, key,
				Boolean.toString(defValue)));
	}

	/**
	 * Stores the AES256Util ciphertext of value in the private file named key.
	 */
	private static void writeEncryptedValue(Context context, String key,
			String value) {
		FileOutputStream fos;
		try {
			// The key is used directly as a file name, so each key maps to one file that
			// MODE_PRIVATE truncates on every write.
			fos = context.openFileOutput(key, Context.MODE_PRIVATE);
			fos.write(AES256Util.aesEncode(context, value).getBytes());
			fos.close();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (BadPaddingException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		}
	}

	/**
	 * If no file could be read, or its text does not decrypt, this returns defaultValue. Otherwise
	 * the decrypted text replaces defaultValue.
	 */
	private static String readDecryptedValue(final Context context, String key,
			String defaultValue) {
		FileInputStream fis;
		byte[] read = null;
		try {
			fis = context.openFileInput(key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads the whole file in 1024-byte chunks. read becomes non-null only if this
			// finishes without an exception.
			for (int n; (n = fis.read(buf)) != -1;)
				out.write(buf, 0, n);
			read = out.toByteArray();
			fis.close();
		} catch (FileNotFoundException e) {
			CLog.d("StoreM \uc800\uc7a5 \ud30c\uc77c \uc5c6\uc74c ");
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		}
		String temp = null;

		if(read != null){
			temp = new String(read);
			//StoreM에 값이 없는 케이스에 대해서 문제를 제기한다.
			if("".equals(temp)){
				UbigUtil.sendErrorMsgToServer(context, 20003, DeviceInfo.getAppUUID(context), "["+temp+"]["+StoreIDS.get(context, -1)+"]["+key+"]");
				
				// The dialog cannot be cancelled, so it can only be left through its button's
				// handling.
				final AlertDialog pop = new AlertDialog.Builder(
						context, R.style.UbigBaseDialogAlertStyle)
						.setCancelable(false)
						.setMessage(context.getString(R.string.act_main_msg07))
						.setPositiveButton(context.getString(R.string.send_mail),
								new android.content.DialogInterface.OnClickListener() {
									// This listener is left empty because the button's real
									// handler is attached in onShow.
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
				
				// The button exists only once the dialog is shown, so its listener is replaced
				// here. Replacing it keeps the dialog open after the button is pressed.
				pop.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						pop.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the mail flow with the 20003 code in the subject and the
								// same message the dialog shows.
								UbigUtil.goGMailWithUserInfoDialog(context, "App Report[CODE=20003]", context.getString(R.string.act_main_msg07));
							}
						});
					}
				});
				
				// show() runs on the calling thread, so a read that finds an empty file must
				// happen where a dialog can be displayed.
				pop.show();
			}
			
			String decoded = null;
			try {
				decoded = AES256Util.aesDecode(context,
						new String(read));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (NoSuchPaddingException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (InvalidKeyException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			} catch (BadPaddingException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
			// When decryption fails, the caller's default is returned even though the file exists.
			if (decoded != null)
				defaultValue = decoded;
		}

		return defaultValue;
	}
	
	/**
	 * Returns the stored ciphertext text for a key without decrypting it, or defaultValue when the
	 * file is missing or unreadable.
	 */
	public static String getSource(Context context, String key,
			String defaultValue) {
		return readRawValue(context, key, defaultValue);
	}

	
	private static String readRawValue(Context context, String key,
			String defaultValue) {
		FileInputStream fis;
		byte[] read = null;
		try {
			fis = context.openFileInput(key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = fis.read(buf)) != -1;)
				out.write(buf, 0, n);
			read = out.toByteArray();
			fis.close();
		} catch (FileNotFoundException e) {
			CLog.d("StoreM \uc800\uc7a5 \ud30c\uc77c \uc5c6\uc74c");
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.getMessage());
		}
		
		// An empty file returns an empty string, and unlike readDecryptedValue no report or dialog
		// is triggered.
		return read != null ? new String(read) : defaultValue;
	}
}
