// Stand-in for Firebase Storage's reference: a bucket and a path, stored as a file in the stand-in's folder.
package com.google.firebase.b;

import android.net.Uri;

import java.io.File;

public class h {
    private final String bucket;
    private final String path;

    h(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /** Child. */
    public h a(String child) {
        String joined = path + "/" + child;
        return new h(bucket, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Uploads a file:// or content:// Uri to this place. */
    public k a(Uri file) {
        return new k(file, file());
    }

    /** Where this object is kept (for the image loader). */
    public File file() {
        return new File(new File(c.ROOT, bucket), path);
    }
}
