// Stand-in for the Firebase Realtime Database error; the in-process store never cancels a listener, so none is made.
package com.google.firebase.database;

/**
 * Unlike Firebase's error, this one carries no code, message or exception.
 */
public class DatabaseError {
    DatabaseError() {
    }
}
