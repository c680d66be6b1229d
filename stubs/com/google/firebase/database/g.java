// Obfuscated name of FirebaseDatabase: the same single instance, handing out references typed e.
package com.google.firebase.database;

public class g extends FirebaseDatabase {
    g() {
    }

    public static g a() {
        return (g) FirebaseDatabase.a();
    }

    @Override
    public e a(String path) {
        return new e(super.a(path).path);
    }
}
