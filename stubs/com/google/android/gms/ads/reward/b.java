// Stand-in for the ad SDK's rewarded video ad (an ad service): loads and shows nothing.
package com.google.android.gms.ads.reward;

import android.content.Context;

public class b {
    /** Pause. */
    public void a(Context context) {
    }

    /** Resume. */
    public void b(Context context) {
    }

    /** Destroy. */
    public void c(Context context) {
    }
}
