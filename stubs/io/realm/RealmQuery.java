/* Stand-in for Realm's RealmQuery (Realm not served): filters the stored objects of one class by field values. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<Object> values = new ArrayList<Object>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value);
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> found = find(true);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(find(false));
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        // Only a direct field name is looked up, so a linked path such as "owner.name", which
        // Realm accepts, is rejected here.
        Field field = Realm.storedField(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    private List<E> find(boolean firstOnly) {
        List<E> found = new ArrayList<E>();
        for (E candidate : realm.stored(clazz)) {
            if (matches(candidate)) {
                found.add(Realm.copy(candidate));
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }

    private boolean matches(E candidate) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (!sameValue(fields.get(i).get(candidate), values.get(i))) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameValue(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            Number a = (Number) stored;
            Number b = (Number) wanted;
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return a.doubleValue() == b.doubleValue();
            }
            return a.longValue() == b.longValue();
        }
        // A String against a numeric field, or a number against a String field, just fails to
        // match here, while Realm rejects such a query with an IllegalArgumentException.
        return stored == null ? wanted == null : stored.equals(wanted);
    }
}
