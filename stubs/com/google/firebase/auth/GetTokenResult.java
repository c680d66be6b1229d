// Stand-in for Firebase Auth's ID-token result.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
