/* Stand-in for Cloud Storage for Firebase (not served): an object path in a bucket, stored as the file
 * <System property alrolia.standin.dir, default java.io.tmpdir + "/alrolia-standins">/firebase-storage/<bucket>/<path>.
 * Its download URL is <alrolia.api.url, default https://api.cloudshare.example/>firebase-storage/<bucket>/<path>
 * (segments URL-encoded), served from that file by the backend stand-in. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        // An empty pathString leaves the path unchanged in this stub, whereas Firebase rejects a
        // null or empty child name with IllegalArgumentException.
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(bucket, sb.toString());
    }

    /** Copies the file or content the Uri names into the bucket; the task is complete on return. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File target = localFile();
        File partial = new File(target.getPath() + ".part");
        try {
            if (path.isEmpty()) {
                throw new IOException("Cannot upload to the root of the bucket");
            }
            target.getParentFile().mkdirs();
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            if (!partial.renameTo(target) && !(target.delete() && partial.renameTo(target))) {
                throw new IOException("Cannot store " + target);
            }
            source.setResult(new UploadTask.TaskSnapshot(name(), downloadUrl()));
        } catch (IOException e) {
            partial.delete();
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        return in;
    }

    private String name() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File localFile() {
        String root = System.getProperty("alrolia.standin.dir", System.getProperty("java.io.tmpdir") + "/alrolia-standins");
        return new File(root, "firebase-storage/" + bucket + "/" + path);
    }

    private String downloadUrl() {
        String base = System.getProperty("alrolia.api.url", "https://api.cloudshare.example/");
        StringBuilder sb = new StringBuilder(base.endsWith("/") ? base : base + "/");
        sb.append("firebase-storage/").append(Uri.encode(bucket));
        for (String segment : path.split("/")) {
            sb.append('/').append(Uri.encode(segment));
        }
        return sb.toString();
    }
}
