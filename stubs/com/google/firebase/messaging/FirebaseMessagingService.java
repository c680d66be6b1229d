// Stand-in for Firebase Cloud Messaging's service base (push): an Android service; a(message) is called per message received.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Message received. */
    public void a(b message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
