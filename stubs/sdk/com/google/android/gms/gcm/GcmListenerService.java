/*
 * Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which no
 * package registry serves in a form usable here. The base of the app's push listener: Play
 * services (here GoogleCloudMessaging's delivery) start it with the push's data as extras and the
 * sender as "from"; onMessageReceived gets the sender and the data, then the service stops itself.
 * The real one calls onMessageReceived on a worker thread; here it runs on the calling thread.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent != null && intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
