// Stand-in for the Firebase Realtime Database entry point; the data lives in DatabaseReference's in-process tree.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    FirebaseDatabase() {
    }

    public static FirebaseDatabase a() {
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference b() {
        return new DatabaseReference("", null, null, 0);
    }

    public DatabaseReference a(String path) {
        return b().a(path);
    }

    /** For tests: empties the tree and drops every listener. */
    public static void reset() {
        // Firebase offers no such reset; it exists only in this stub.
        DatabaseReference.clear();
    }
}
