// Stands in for Realm Java's io.realm.RealmModel: the marker of model classes (see io.realm.Realm).
package io.realm;

public interface RealmModel {
}
