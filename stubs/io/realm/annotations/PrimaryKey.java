// Stands in for Realm Java's io.realm.annotations.PrimaryKey (Realm's library is native, phones only; see io.realm.Realm).
// insertOrUpdate replaces the stored row whose field marked so holds the same value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
