/* Stand-in for the Firebase Realtime Database client (not served): one in-process tree per process
 * (see Repo), shared by every reference. */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public FirebaseApp getApp() {
        return FirebaseApp.getInstance();
    }

    /** Accepted and ignored: the tree lives in memory for the life of the process. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
