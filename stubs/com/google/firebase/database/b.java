// Obfuscated name of DataSnapshot: every snapshot the stand-in hands out is one of these.
package com.google.firebase.database;

public class b extends DataSnapshot {
    b(DatabaseReference ref, Object data) {
        super(ref, data);
    }
}
