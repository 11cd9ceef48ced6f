// Stands in for Realm Java's io.realm.RealmObject, the base class of model classes (see io.realm.Realm).
package io.realm;

/**
 * Empty here; Realm's RealmObject also has isValid, isManaged, deleteFromRealm and change
 * listeners.
 */
public abstract class RealmObject implements RealmModel {
}
