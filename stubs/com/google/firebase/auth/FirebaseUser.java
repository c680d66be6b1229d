// Stand-in for Firebase Auth's signed-in user: a uid and an ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String a() {
        return uid;
    }

    /** Gets an ID token. */
    public Task<GetTokenResult> c(boolean forceRefresh) {
        // forceRefresh is ignored: every call makes a new token, where Firebase reuses an
        // unexpired one.
        Task<GetTokenResult> task = new Task<>();
        task.setResult(new GetTokenResult(UUID.randomUUID().toString()));
        return task;
    }
}
