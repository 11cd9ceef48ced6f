// Stands in for Realm Java's io.realm.RealmList: a to-many field of a model (other models, or plain
// values); stored by io.realm.Realm's store as a JSON array.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
