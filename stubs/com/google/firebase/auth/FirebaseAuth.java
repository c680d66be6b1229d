// Stand-in for Firebase Auth (a sign-in service): anonymous sign-in only; the user's uid is kept in the app's SharedPreferences.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        String uid = store().getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    /** Anonymous sign-in: a new uid unless a user is already signed in. */
    public Task<AuthResult> c() {
        if (getCurrentUser() == null) {
            store().edit().putString("uid", UUID.randomUUID().toString().replace("-", "").substring(0, 28)).commit();
        }
        Task<AuthResult> task = new Task<>();
        task.setResult(new AuthResult() {
        });
        return task;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }
}
