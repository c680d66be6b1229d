// Stand-in for Firebase Instance ID's service base (push): an Android service; a() is called when the token is refreshed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Token refreshed. */
    public void a() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
