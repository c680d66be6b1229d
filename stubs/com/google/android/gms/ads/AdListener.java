// Stand-in for the ad SDK's ad listener; a() is "ad loaded".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
