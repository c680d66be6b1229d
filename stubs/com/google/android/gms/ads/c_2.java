// Obfuscated name of AdRequest, with its builder a_2.
package com.google.android.gms.ads;

public class c_2 extends AdRequest {
    c_2() {
    }

    public static class a_2 extends AdRequest.Builder {
        @Override
        public c_2 a() {
            return new c_2();
        }
    }
}
