/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served here).
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    public DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
