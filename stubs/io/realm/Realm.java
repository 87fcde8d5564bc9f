/* Stand-in for Realm Java (only 10.x served, with Android-only natives): an in-memory object store per app, nothing on disk. */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Objects are kept per configuration path (under the app's files dir), one table per class keyed
 * by the @PrimaryKey field, as copies made field by field. A write transaction works on a copy of
 * the store that commitTransaction publishes and cancelTransaction drops; one writer at a time.
 * As in Realm, getDefaultInstance returns one counted instance per thread.
 */
public class Realm implements Closeable {
    /**
     * The stores live only in this static map, so every object is lost when the process ends,
     * whereas Realm writes a file at the configuration's path and finds its data there again.
     */
    private static final Map<String, Map<Class<?>, LinkedHashMap<Object, RealmObject>>> STORES =
            new HashMap<String, Map<Class<?>, LinkedHashMap<Object, RealmObject>>>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<String, Realm>();
        }
    };
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final String path;
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> working;
    private int references;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.path = configuration.getPath();
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        Realm realm = instances.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(realm.path, realm);
        }
        realm.references++;
        return realm;
    }

    static synchronized File filesDir() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext.getFilesDir();
    }

    public void beginTransaction() {
        checkOpen();
        if (working != null) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        WRITE_LOCK.lock();
        Map<Class<?>, LinkedHashMap<Object, RealmObject>> copy = new HashMap<Class<?>, LinkedHashMap<Object, RealmObject>>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : committed().entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<Object, RealmObject>(table.getValue()));
        }
        working = copy;
    }

    public void commitTransaction() {
        checkInTransaction();
        synchronized (STORES) {
            STORES.put(path, working);
        }
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        endTransaction();
    }

    /**
     * Stores a copy of object under its primary key, replacing a stored object with that key.
     * Returns another copy (the stand-in's managed objects are detached).
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        E stored = copy(object);
        LinkedHashMap<Object, RealmObject> table = working.get(object.getClass());
        if (table == null) {
            table = new LinkedHashMap<Object, RealmObject>();
            working.put(object.getClass(), table);
        }
        try {
            table.put(key.get(stored), stored);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy(stored);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz);
    }

    /** Removes every stored object. */
    public void deleteAll() {
        checkInTransaction();
        working.clear();
    }

    /** Drops one reference; the last one closes the instance, cancelling an open transaction. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        if (working != null) {
            endTransaction();
        }
        closed = true;
        THREAD_INSTANCES.get().remove(path);
    }

    /** The stored objects of clazz as this instance sees them (its transaction copy, if any). */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> stored(Class<E> clazz) {
        checkOpen();
        Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = working != null ? working : committed();
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<E>((Collection<E>) table.values());
    }

    /** Copies every stored field of source into a new instance of its class. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E source) {
        Class<?> clazz = source.getClass();
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E target = (E) constructor.newInstance();
            // The copy is shallow: lists and referenced objects in fields are shared between
            // source and copy, whereas Realm copies linked objects and lists into the store as
            // well.
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (isStored(field)) {
                        field.setAccessible(true);
                        field.set(target, field.get(source));
                    }
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a no-argument constructor", e);
        }
    }

    /** The stored field called name in clazz or its superclasses, or null. */
    static Field storedField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && isStored(field)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class) && isStored(field)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean isStored(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> committed() {
        synchronized (STORES) {
            Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = STORES.get(path);
            if (tables == null) {
                tables = new HashMap<Class<?>, LinkedHashMap<Object, RealmObject>>();
                STORES.put(path, tables);
            }
            return tables;
        }
    }

    private void endTransaction() {
        working = null;
        WRITE_LOCK.unlock();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (working == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
