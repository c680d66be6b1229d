// Stand-in for Firebase Storage's upload task: copies the file into the stand-in's folder on the main thread, one chunk per CHUNK_MILLIS as a network would send it, reporting progress, then succeeds with a download Uri.
package com.google.firebase.b;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class k extends Task<k.a_2> {
    private static final int CHUNK = 64 * 1024;
    /** Time one chunk takes to send: progress and success come after the caller's own pending work, as with a real upload. */
    private static final long CHUNK_MILLIS = 100;
    private final List<e<a_2>> progressListeners = new ArrayList<>();

    k(final Uri source, final File target) {
        new Handler(Looper.getMainLooper()).post(() -> upload(source, target));
    }

    /** On progress. */
    public k a(e<a_2> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** On paused: the stand-in never pauses. */
    public k a(d<a_2> listener) {
        return this;
    }

    private void upload(Uri source, File target) {
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(source)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[CHUNK];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            byte[] data = buffer.toByteArray();
            target.getParentFile().mkdirs();
            send(data, target, 0);
        } catch (IOException | RuntimeException ex) {
            // Failures reach listeners as the raw IOException or RuntimeException, where Firebase
            // reports a StorageException.
            setException(ex);
        }
    }

    /** Writes the next chunk after CHUNK_MILLIS and reports it; succeeds after the last. */
    private void send(final byte[] data, final File target, final int from) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            int sent = from + Math.min(CHUNK, data.length - from);
            try (OutputStream out = new FileOutputStream(target, from > 0)) {
                out.write(data, from, sent - from);
            } catch (IOException ex) {
                setException(ex);
                return;
            }
            for (e<a_2> listener : new ArrayList<>(progressListeners)) {
                listener.a(new a_2(null, sent, data.length));
            }
            if (sent < data.length) {
                send(data, target, sent);
            } else {
                // The token marks a download link, as the real service's links carry one.
                setResult(new a_2(Uri.fromFile(target).buildUpon().appendQueryParameter("alt", "media")
                        .appendQueryParameter("token", UUID.randomUUID().toString()).build(), data.length, data.length));
            }
        }, CHUNK_MILLIS);
    }

    /** Task snapshot. */
    public static class a_2 {
        private final Uri downloadUri;
        private final long sent;
        private final long total;

        a_2(Uri downloadUri, long sent, long total) {
            this.downloadUri = downloadUri;
            this.sent = sent;
            this.total = total;
        }

        /** Download Uri. */
        public Uri e() {
            return downloadUri;
        }

        /** Bytes sent. */
        public long b() {
            return sent;
        }

        /** Total bytes. */
        public long c() {
            return total;
        }
    }
}
