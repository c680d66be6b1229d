// Stand-in for Play services' task failure listener (obfuscated name).
package com.google.android.gms.c;

public interface b {
    void a(Exception exception);
}
