// Stands in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of the proxy classes
// Realm's annotation processor generates. This stand-in generates no proxies: model objects are
// plain objects kept by io.realm.Realm's store, so nothing implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
