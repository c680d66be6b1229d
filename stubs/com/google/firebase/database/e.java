// Obfuscated name of DatabaseReference: the same reference, for code typed against this name.
package com.google.firebase.database;

public class e extends DatabaseReference {
    e(String path) {
        super(path, null, null, 0);
    }
}
