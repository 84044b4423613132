/*
 * Stand-in for Realm's Android library (io.realm.annotations): marks a model's primary key field.
 * Here it is kept at run time so copyToRealmOrUpdate can find the stored object with the same key.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
