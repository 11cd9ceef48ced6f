// Stands in for Realm Java's io.realm.annotations.RealmClass: name() (or value()) is the stored
// class name; without one the simple class name is stored.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    String name() default "";

    String value() default "";
}
