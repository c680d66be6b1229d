// Stand-in for Play services' task success listener (obfuscated name).
package com.google.android.gms.c;

public interface c<T> {
    void a(T result);
}
