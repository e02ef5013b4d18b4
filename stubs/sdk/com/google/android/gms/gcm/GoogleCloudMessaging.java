/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which no
 * package registry serves in a form usable here. The member the app calls (the app only keeps the
 * instance), and the delivery of pushes, which Play services do on their own: they keep a
 * connection to the push service and hand each push for one of the app's tokens to the app's
 * service that declares the action com.google.android.c2dm.intent.RECEIVE, through
 * Context.startService on the main thread (as Play services' GcmReceiver does). Here the connection
 * is a thread that takes the pushes the stand-in server (stubserver.StubServer, in the same JVM)
 * recorded for the token; InstanceID starts it when it hands out a token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final long POLL_MS = 100;
    private static final Set<String> connected = new HashSet<>();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    /** Play services' side of a token (stand-in only): from now on its pushes reach the app. */
    public static synchronized void connect(Context context, final String senderId, final String token) {
        if (!connected.add(token)) return;
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread connection = new Thread("gcm-stand-in") {
            @Override
            public void run() {
                try {
                    while (true) {
                        for (final Map<String, String> push : StubServer.takePushes(token)) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    deliver(app, senderId, push);
                                }
                            });
                        }
                        sleep(POLL_MS);
                    }
                } catch (InterruptedException e) {
                    // the connection ends
                }
            }
        };
        connection.setDaemon(true);
        connection.start();
    }

    /** Starts the app's listener service with the push's data and its sender; a push for an app without one is dropped. */
    private static void deliver(Context app, String senderId, Map<String, String> push) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) return;
        intent.setClassName(app.getPackageName(), services.get(0).serviceInfo.name);
        for (Map.Entry<String, String> field : push.entrySet()) intent.putExtra(field.getKey(), field.getValue());
        intent.putExtra("from", senderId);
        app.startService(intent);
    }
}
