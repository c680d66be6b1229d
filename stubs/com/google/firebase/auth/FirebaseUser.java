// Stand-in for Firebase Auth's signed-in user: a uid and an ID token.
package com.google.firebase.auth;

import java.util.UUID;

public abstract class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String a() {
        return uid;
    }

    /** Gets an ID token. */
    public com.google.android.gms.c.e<GetTokenResult> c(boolean forceRefresh) {
        com.google.android.gms.c.e<GetTokenResult> task = new com.google.android.gms.c.e<>();
        task.setResult(new GetTokenResult(UUID.randomUUID().toString()));
        return task;
    }
}
