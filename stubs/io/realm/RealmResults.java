/* Stand-in for Realm's RealmResults (Realm not served): the objects a query found, as detached copies. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** A snapshot taken when the query ran (real results are live). */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
