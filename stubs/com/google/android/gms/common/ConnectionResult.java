// Stand-in for Play services' connection result; nothing here connects, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
    ConnectionResult() {
    }
}
