// Stands in for Realm Java's io.realm.annotations.LinkingObjects: a RealmResults<Owner> field that
// reads back every Owner whose field named by value() links to (or lists) this object.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
