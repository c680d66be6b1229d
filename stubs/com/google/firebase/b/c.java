// Stand-in for Firebase Storage (a file server): objects are files under <java.io.tmpdir>/firebase-storage/<bucket>/<path>.
package com.google.firebase.b;

import java.io.File;

public class c {
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    /** A reference from a "gs://bucket/path" URL. */
    public h a(String url) {
        // Any text is accepted here, where Firebase throws on a non-storage URL.
        String rest = url.startsWith("gs://") ? url.substring(5) : url;
        int slash = rest.indexOf('/');
        return slash < 0 ? new h(rest, "") : new h(rest.substring(0, slash), "").a(rest.substring(slash + 1));
    }
}
