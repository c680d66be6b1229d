// Stand-in for the ad SDK's full-screen ad (an ad service): never loads, so its listener is never told and nothing shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /** Ad unit id. */
    public void a(String adUnitId) {
    }

    /** Load ad. */
    public void a(AdRequest request) {
    }

    /** Ad listener. */
    public void a(AdListener listener) {
    }

    /** Show. */
    public void a() {
    }
}
