// Obfuscated name of ConnectionResult.
package com.google.android.gms.common;

public class a_2 extends ConnectionResult {
    a_2() {
    }
}
