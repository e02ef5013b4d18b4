/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns Base64 text, and reverses
 * that for decoding. Both directions take the key and IV from DeviceInfo.getAppUUID on first use
 * and keep them in static fields, so every later call shares them.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.Context;

import com.pelvavio.rainbow.topg.com.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AES256Util {

    /**
     * Filled only by deriveKey with the first 16 characters of the app UUID and used as the CBC
     * IV.
     */
    private static String iv;

    /*
     * 암호화
     */
    public static String aesEncode(Context context, String str) throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Java evaluates arguments left to right, so getKey runs before iv is read; on the first
        // call this is what fills iv.
        c.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv.getBytes()));
        byte[] encrypted = c.doFinal(str.getBytes("UTF-8"));
        return new String(Base64.encodeBase64(encrypted));
    }

    /*
     * 복호화
     */
    public static String aesDecode(Context context, String str) throws java.io.UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(iv.getBytes("UTF-8")));
        // Input must be Base64 ciphertext made with the same UUID-derived key and IV, or doFinal
        // throws.
        byte[] byteStr = Base64.decodeBase64(str.getBytes());
        return new String(c.doFinal(byteStr), "UTF-8");
    }

    private static Key cachedKey = null;

    private static Key deriveKey(Context context) throws UnsupportedEncodingException {
        String pw = DeviceInfo.getAppUUID(context);
        // substring throws if the UUID has fewer than 16 characters.
        iv = pw.substring(0, 16); // 16byte
        byte[] keyBytes = new byte[16];
        byte[] b = pw.getBytes("UTF-8");
        int len = b.length;
        // The key takes at most 16 UTF-8 bytes; a 10-byte UUID leaves 6 trailing zero bytes.
        if (len > keyBytes.length) {
            len = keyBytes.length;
        }
        System.arraycopy(b, 0, keyBytes, 0, len);
        cachedKey = new SecretKeySpec(keyBytes, "AES");
        return cachedKey;
    }

    private static Key getKey(Context context) throws UnsupportedEncodingException {
        // Once cached, the key and iv stay fixed for the process, whatever context is passed
        // later.
        if (cachedKey != null) return cachedKey;
        return deriveKey(context);
    }
}
