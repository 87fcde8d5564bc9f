/* Stand-in for the Firebase Realtime Database client (not served): the one tree of this process and its
 * value listeners. Inner nodes are non-empty TreeMaps in Firebase key order, leaves are Long, Double,
 * Boolean or String; nodes are never changed once published (writes copy the maps along their path), so
 * snapshots can share them. Listeners are called on the main looper. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {

    /** Firebase key order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Object LOCK = new Object();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static Object root;

    private Repo() {
    }

    /** The key as an int if it is written as one (no sign '+', no leading zero), else null. */
    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? null : (int) value;
    }

    static void checkKey(String key) {
        boolean valid = !key.isEmpty();
        for (int i = 0; valid && i < key.length(); i++) {
            char c = key.charAt(i);
            valid = c > 31 && c != 127 && ".#$[]/".indexOf(c) < 0;
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + key
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> asMap(Object node) {
        return (TreeMap<String, Object>) node;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = asMap(node).get(key);
        }
        return node;
    }

    /** A copy of node with value (null: nothing) at path[from..]; null when nothing is left. */
    private static Object put(Object node, List<String> path, int from, Object value) {
        if (from == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof TreeMap ? new TreeMap<>(asMap(node)) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(from);
        Object child = put(copy.get(key), path, from + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static void set(List<String> path, Object value) {
        Object node = ClassMapper.toNode(value);
        synchronized (LOCK) {
            root = put(root, path, 0, node);
            for (Registration registration : REGISTRATIONS) {
                List<String> other = registration.query.path;
                boolean related = other.size() <= path.size()
                        ? path.subList(0, other.size()).equals(other)
                        : other.subList(0, path.size()).equals(path);
                if (related) {
                    Object view = registration.query.view(root);
                    if (!Objects.equals(view, registration.last)) {
                        registration.last = view;
                        post(registration, view);
                    }
                }
            }
        }
    }

    static void listen(Query query, ValueEventListener listener, boolean once) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        Registration registration = new Registration(query, listener);
        synchronized (LOCK) {
            registration.last = query.view(root);
            if (!once) {
                REGISTRATIONS.add(registration);
            }
            post(registration, registration.last);
        }
    }

    static void unlisten(Query query, ValueEventListener listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = REGISTRATIONS.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.query.sameSpec(query)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void post(final Registration registration, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.ref(), view);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
