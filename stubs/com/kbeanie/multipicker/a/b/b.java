// Stand-in for the image picker library's chosen image: a local copy the app may read and upload.
package com.kbeanie.multipicker.a.b;

public class b {
    private final String path;

    public b(String path) {
        this.path = path;
    }

    /** The local file's path. */
    public String i() {
        return path;
    }

    /** The local file's path, as the preview reads it; this stand-in makes one file only. */
    public String j() {
        return path;
    }
}
