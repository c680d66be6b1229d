// Obfuscated name of ValueEventListener; its default methods hand the events to a(b) and a(c).
package com.google.firebase.database;

public interface o extends ValueEventListener {
    void a(b snapshot);

    void a(c error);

    @Override
    default void a(DataSnapshot snapshot) {
        a((b) snapshot);
    }

    @Override
    default void a(DatabaseError error) {
        a((c) error);
    }
}
