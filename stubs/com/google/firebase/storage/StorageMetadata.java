/* Stand-in for Cloud Storage for Firebase (not served): what an upload stored. */
package com.google.firebase.storage;

public class StorageMetadata {

    private final String name;

    StorageMetadata(String name) {
        this.name = name;
    }

    /** The last segment of the object's path. */
    public String getName() {
        return name;
    }
}
