/* Stand-in for the Firebase Realtime Database client (not served): an immutable view of a location's data. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The data as Firebase gives it: Long, Double, Boolean, String, HashMap or (keys 0..n) ArrayList; null if absent. */
    public Object getValue() {
        return ClassMapper.toRaw(node);
    }

    /** The data mapped to the given class (POJOs through their no-argument constructor, setters and public fields). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ClassMapper.convert(ClassMapper.toRaw(node), valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : Repo.asMap(node).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
