// Stands in for Realm Java's io.realm.Sort: sort order in RealmQuery.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
