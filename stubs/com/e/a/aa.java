// Stand-in for an ad SDK's start call (an ad service): does nothing.
package com.e.a;

import android.content.Context;

public class aa {
    public static void a(Context context, String appId) {
    }
}
