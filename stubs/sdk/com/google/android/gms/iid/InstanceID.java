/*
 * Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which no package
 * registry serves in a form usable here. Only the members the app calls. No Google server is
 * reached: a token is derived from the app's package, the sender id, the scope and a random id
 * made once per install and kept in the app's private SharedPreferences, so the same install
 * always gets the same token for the same sender and scope. Handing out a token connects it to
 * the push delivery (GoogleCloudMessaging), as registering with Play services does.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS_NAME = "gms_instance_id_stand_in";
    private static final String KEY_INSTALL_ID = "install_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new InstanceID(appContext != null ? appContext : context);
    }

    /** The extras are not used. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        // Any thread may call this here, and it returns at once. Play services' InstanceID throws
        // an IOException with the message MAIN_THREAD when getToken runs on the main thread.
        String installId = getInstallId(context);
        String source = context.getPackageName() + "\n" + senderId + "\n" + scope + "\n" + installId;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is not available", e);
        }
        String token = installId + ":" + encode(digest);
        GoogleCloudMessaging.connect(context, senderId, token);
        return token;
    }

    /** Made on first use and kept; synchronized because getToken runs on worker threads. */
    private static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            installId = encode(random);
            prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
        }
        return installId;
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
