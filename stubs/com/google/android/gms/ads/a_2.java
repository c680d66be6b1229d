// Obfuscated name of AdListener.
package com.google.android.gms.ads;

public abstract class a_2 extends AdListener {
}
