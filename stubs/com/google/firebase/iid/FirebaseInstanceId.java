// Stand-in for Firebase Instance ID (push): one registration token for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId a() {
        return instance;
    }

    /** Token. */
    public String d() {
        // Never null here, unlike Firebase before a token exists.
        return token;
    }
}
