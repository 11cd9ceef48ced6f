// Stands in for Realm Java's io.realm.RealmResults: the rows a RealmQuery found, or the owners a
// @LinkingObjects field reads back. Each is an unmodifiable snapshot (no live updates), so it is
// already frozen: freeze() returns it, and it may be read from any thread.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmResults<E> freeze() {
        return this;
    }
}
