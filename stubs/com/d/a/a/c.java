// Stand-in for the device-contacts library's entry point: keeps the application context and hands out queries.
package com.d.a.a;

import android.content.Context;

public final class c {
    private static Context a;

    private c() {
    }

    /** Called once from Application.onCreate. */
    public static void a(Context context) {
        a = context.getApplicationContext();
    }

    public static h a() {
        return new h(a);
    }
}
