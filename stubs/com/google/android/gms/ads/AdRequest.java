// Stand-in for the ad SDK's ad request (an ad service): carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        /** Build. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
