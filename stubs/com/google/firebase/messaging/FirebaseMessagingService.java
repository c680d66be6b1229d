// Stand-in for Firebase Cloud Messaging's service base (push). It does the push client's part of delivery:
// the system starts the service with a "com.google.firebase.MESSAGING_EVENT" intent that is the message.
// Its extra "from" is the sender; "gcm.notification.title" and "gcm.notification.body", where the intent
// carries either, are the notification payload; every other string extra goes into the data map.
// a(message) is called once per such start.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";

    /** Message received. */
    public void a(b message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                // Firebase also leaves out keys starting with "google." or "gcm.", so here any
                // other such extra lands in the data map.
                if (extras.get(key) instanceof String && !key.equals("from") && !key.equals(TITLE) && !key.equals(BODY)) {
                    data.put(key, extras.getString(key));
                }
            }
            b.a notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
                    ? new b.a(extras.getString(TITLE), extras.getString(BODY)) : null;
            // Runs on the main thread here, where Firebase calls it off it.
            a(new b(extras.getString("from"), data, notification));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
