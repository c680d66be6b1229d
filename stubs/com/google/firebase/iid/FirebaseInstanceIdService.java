// Stand-in for Firebase Instance ID's service base (push): the system starts the service with a
// "com.google.firebase.INSTANCE_ID_EVENT" intent when the token is refreshed, and a() is called then.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Token refreshed. */
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            // Called on the main thread here; Firebase calls it on a background thread.
            a();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
