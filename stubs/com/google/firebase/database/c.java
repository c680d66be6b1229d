// Obfuscated name of DatabaseError.
package com.google.firebase.database;

public class c extends DatabaseError {
    c() {
    }
}
