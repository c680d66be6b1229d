// Obfuscated name of FirebaseUser: every user the stand-in signs in is one.
package com.google.firebase.auth;

public class l extends FirebaseUser {
    l(String uid) {
        super(uid);
    }
}
