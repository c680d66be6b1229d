// Obfuscated name of OnCompleteListener; a(e) gets the finished task.
package com.google.android.gms.c;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public interface a_2<T> extends OnCompleteListener<T> {
    void a(e<T> task);

    @Override
    default void onComplete(Task<T> task) {
        a((e<T>) task);
    }
}
