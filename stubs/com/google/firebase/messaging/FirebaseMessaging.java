// Stand-in for Firebase Cloud Messaging (push): topic subscription is accepted; no messages come from outside.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging a() {
        return instance;
    }

    /** Subscribe to topic. */
    public void a(String topic) {
    }
}
