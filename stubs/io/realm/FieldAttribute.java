/*
 * Stand-in for Realm's Android library (io.realm): attributes of a schema field. Here an index is
 * only a name; the primary key is recorded by RealmObjectSchema.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY
}
