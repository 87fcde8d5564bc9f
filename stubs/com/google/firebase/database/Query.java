/* Stand-in for the Firebase Realtime Database client (not served): a location with an optional window on
 * its children (default order: by key, as no child has a priority), limitToLast and endAt for real. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final List<String> path;
    private final Integer limitLast;
    private final boolean hasEnd;
    private final Object endValue;
    private final String endKey;

    Query(List<String> path, Integer limitLast, boolean hasEnd, Object endValue, String endKey) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.limitLast = limitLast;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.endKey = endKey;
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(path, limit, hasEnd, endValue, endKey);
    }

    /** Ends at the children whose priority is at most value (and, at equal priority, whose key is at most key). */
    public Query endAt(String value, String key) {
        if (key != null) {
            Repo.checkKey(key);
        }
        return new Query(path, limitLast, true, value, key);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(this, listener);
    }

    /** Accepted and ignored: every location is always in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(limitLast, other.limitLast) && hasEnd == other.hasEnd
                && Objects.equals(endValue, other.endValue) && Objects.equals(endKey, other.endKey);
    }

    /** The node this query shows of the given tree: the location's node with only the children in its window. */
    Object view(Object root) {
        Object node = Repo.get(root, path);
        if (!(node instanceof TreeMap) || (limitLast == null && !hasEnd)) {
            return node;
        }
        TreeMap<String, Object> children = Repo.asMap(node);
        List<String> keys = new ArrayList<>();
        for (String key : children.keySet()) {
            // Children carry no priority: a null priority sorts before any non-null bound value.
            if (!hasEnd || endValue != null || endKey == null || Repo.KEY_ORDER.compare(key, endKey) <= 0) {
                keys.add(key);
            }
        }
        if (limitLast != null && keys.size() > limitLast) {
            keys = keys.subList(keys.size() - limitLast, keys.size());
        }
        TreeMap<String, Object> window = new TreeMap<>(Repo.KEY_ORDER);
        for (String key : keys) {
            window.put(key, children.get(key));
        }
        return window.isEmpty() ? null : window;
    }
}
