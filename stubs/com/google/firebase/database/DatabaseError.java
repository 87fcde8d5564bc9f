/* Stand-in for the Firebase Realtime Database client (not served). The in-process tree has no rules and no
 * network, so no listener is ever cancelled; the type exists for the listeners' onCancelled. */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
