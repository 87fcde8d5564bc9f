/* Stand-in for the Firebase Realtime Database client (not served): a location in the in-process tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, false, null, null);
    }

    /** A location below this one; the argument may hold several segments separated by '/'. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                Repo.checkKey(segment);
                childPath.add(segment);
            }
        }
        return new DatabaseReference(childPath);
    }

    /** The parent location, or null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /** The last segment of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    /** Writes (null deletes) the value and the listeners concerned are called back; the task is already complete. */
    public Task<Void> setValue(Object value) {
        Repo.set(path, value);
        return Tasks.forResult(null);
    }
}
