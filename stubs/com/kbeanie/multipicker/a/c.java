// Stand-in for the image picker library's shared part: options, and turning a picked image into a local file for the callback.
package com.kbeanie.multipicker.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public abstract class c {
    final Activity activity;
    com.kbeanie.multipicker.a.a.b callback;
    String folder = "pictures";
    int place = 200;

    c(Activity activity) {
        this.activity = activity;
    }

    public void a(com.kbeanie.multipicker.a.a.b callback) {
        this.callback = callback;
    }

    /** Where copies go: 100 the cache, 300 the external cache, 400 the app's files, else its external files. */
    public void a(int place) {
        this.place = place;
    }

    /** Request id, size, thumbnail, metadata and debug options are taken and not applied: the image is handed on as it is. */
    public void b(int requestId) {
    }

    public void a(boolean option) {
    }

    public void b(boolean option) {
    }

    public void c(boolean option) {
    }

    /** A new empty file in the chosen folder, named by the time. */
    File newFile(String extension) throws IOException {
        File dir = place == 100 ? activity.getCacheDir() : place == 300 ? activity.getExternalCacheDir()
                : place == 400 ? activity.getFilesDir() : activity.getExternalFilesDir(null);
        if (dir == null) dir = activity.getFilesDir();
        dir = new File(dir, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        return new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension);
    }

    /** Copies the image at uri into a new local file and hands that file to the callback. */
    void deliver(Uri uri) {
        // The copy runs on the calling thread and the callback is told before this returns; the
        // library does its processing on a worker thread and tells the callback on the main
        // thread.
        String type = activity.getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        try {
            File file = newFile(extension == null ? "jpg" : extension);
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Cannot read " + uri);
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            deliver(file);
        } catch (IOException | SecurityException e) {
            if (callback != null) callback.a(e.getMessage());
        }
    }

    void deliver(File file) {
        if (callback != null) callback.a(Collections.singletonList(new com.kbeanie.multipicker.a.b.b(file.getAbsolutePath())));
    }

    void fail(String error) {
        if (callback != null) callback.a(error);
    }

    public abstract void a(Intent data);
}
