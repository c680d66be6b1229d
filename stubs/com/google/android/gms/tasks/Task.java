// Stand-in for Play services' Task: a result that arrives later, with complete, success and failure listeners; they run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.c.b;
import com.google.android.gms.c.c;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;
    private T result;
    private Exception exception;

    /** Successful. */
    public boolean b() {
        return successful;
    }

    /** Result. */
    public T c() {
        // Gives null before completion or after a failure, unlike the library's getResult, which
        // throws in both cases.
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        listeners.add(listener);
        if (complete) {
            post(() -> listener.onComplete(this));
        }
        return this;
    }

    /** On success. */
    public Task<T> a(final c<T> listener) {
        return addOnCompleteListener(task -> {
            if (task.b()) {
                listener.a(task.c());
            }
        });
    }

    /** On failure. */
    public Task<T> b(final b listener) {
        return addOnCompleteListener(task -> {
            if (!task.b()) {
                listener.a(task.getException());
            }
        });
    }

    /** The activity-scoped form; the stand-in keeps the listener for the task's life. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    /** For the stand-ins that run the work: completes the task; may be called from any thread. */
    public void setResult(T value) {
        // A second setResult or setException completes the task again and reruns its listeners,
        // where the library's TaskCompletionSource throws.
        finish(true, value, null);
    }

    public void setException(Exception error) {
        finish(false, null, error);
    }

    private void finish(final boolean ok, final T value, final Exception error) {
        post(() -> {
            complete = true;
            successful = ok;
            result = value;
            exception = error;
            for (OnCompleteListener<T> listener : new ArrayList<>(listeners)) {
                listener.onComplete(this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
