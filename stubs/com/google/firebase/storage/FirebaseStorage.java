/* Stand-in for Cloud Storage for Firebase (not served): one instance per bucket; the bytes are kept as files
 * under <alrolia.standin.dir>/firebase-storage/<bucket>/<path> (see StorageReference). */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** The storage of the bucket a "gs://bucket" URL names. */
    public static synchronized FirebaseStorage getInstance(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() <= 5) {
            throw new IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.");
        }
        String bucket = url.substring(5);
        int slash = bucket.indexOf('/');
        if (slash >= 0) {
            bucket = bucket.substring(0, slash);
        }
        FirebaseStorage storage = INSTANCES.get(bucket);
        if (storage == null) {
            storage = new FirebaseStorage(bucket);
            INSTANCES.put(bucket, storage);
        }
        return storage;
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
