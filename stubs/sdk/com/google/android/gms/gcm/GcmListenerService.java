/*
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which no
 * package registry serves in a form usable here. The base of the app's push receiver: whoever
 * delivers a push here (a test or a run) calls onMessageReceived on the app's subclass.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called with the sender and the push's data; does nothing unless overridden. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
