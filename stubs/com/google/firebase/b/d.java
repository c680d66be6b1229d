// Stand-in for Firebase Storage's paused listener (obfuscated name).
package com.google.firebase.b;

public interface d<T> {
    void a(T snapshot);
}
