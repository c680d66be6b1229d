// Stand-in for the ad SDK's entry point (an ad service): starting it does nothing; the rewarded ad loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b;

public class h {
    /** Initialize with the app id. */
    public static void a(Context context, String appId) {
    }

    /** The rewarded video ad. */
    public static b a(Context context) {
        return new b();
    }
}
