// Obfuscated name of Play services' Task: every task the stand-ins make is one, with complete, success and failure listeners.
package com.google.android.gms.c;

import com.google.android.gms.tasks.Task;

public class e<T> extends Task<T> {
    /** On complete. */
    public e<T> a(a_2<T> listener) {
        addOnCompleteListener(listener);
        return this;
    }

    /** On success. */
    public e<T> a(final c<T> listener) {
        addOnCompleteListener(task -> {
            if (task.b()) {
                listener.a(task.c());
            }
        });
        return this;
    }

    /** On failure. */
    public e<T> b(final b listener) {
        addOnCompleteListener(task -> {
            if (!task.b()) {
                listener.a(task.getException());
            }
        });
        return this;
    }
}
