// Obfuscated name of GoogleApiClient; c is its connection-failure listener, handing the result to a(a_2).
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.a_2;

public abstract class f extends GoogleApiClient {
    public interface c extends OnConnectionFailedListener {
        void a(a_2 result);

        @Override
        default void a(ConnectionResult result) {
            a((a_2) result);
        }
    }
}
