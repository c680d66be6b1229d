// Stand-in for the Firebase Realtime Database child listener.
package com.google.firebase.database;

public interface ChildEventListener {
    /** Child added, after the child keyed previousChildKey (null when first). */
    void a(DataSnapshot snapshot, String previousChildKey);

    /** Child changed. */
    void b(DataSnapshot snapshot, String previousChildKey);

    /** Child moved. */
    void c(DataSnapshot snapshot, String previousChildKey);

    /** Child removed. */
    void a(DataSnapshot snapshot);

    void a(DatabaseError error);
}
