// Stand-in for Firebase Storage's progress listener (obfuscated name).
package com.google.firebase.b;

public interface e<T> {
    void a(T snapshot);
}
