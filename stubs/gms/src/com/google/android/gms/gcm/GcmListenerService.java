// Stand-in for Google Play services' GcmListenerService: a push is an Intent with the RECEIVE action whose
// extras are the message's data and "from"; it is handed to onMessageReceived on a worker thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread() {
            @Override
            public void run() {
                if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                    Bundle data = new Bundle(intent.getExtras());
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
