// Stand-in for the Firebase Realtime Database value listener: a(snapshot) on each change, a(error) if cancelled.
package com.google.firebase.database;

public interface ValueEventListener {
    void a(DataSnapshot snapshot);

    void a(DatabaseError error);
}
