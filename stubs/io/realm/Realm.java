/*
 * Stand-in for Realm's Android library (io.realm), which needs its own native core and a bytecode
 * transformer and so cannot run on the JVM host. Here a Realm is an in-memory store per
 * configuration name: objects kept by class, one writer at a time, change listeners told after a
 * commit, and the migration run when the schema version rises.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** What a Realm file holds; every instance opened on the same name shares it. */
    static final class Store {
        Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        Map<Class<?>, List<RealmObject>> beforeTransaction;
        final Set<RealmResults<?>> listening = Collections.newSetFromMap(new IdentityHashMap<>());
        final RealmSchema schema = new RealmSchema();
        final ReentrantLock writeLock = new ReentrantLock();
        long version;

        List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }
    }

    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Nothing to set up: the stores live in memory. */
    public static void init(Context context) {
    }

    /**
     * A new store starts at schema version 0, like a file of the first release, so the migration
     * builds its schema the first time.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (stores) {
            store = stores.get(configuration.getRealmFileName());
            if (store == null) {
                store = new Store();
                stores.put(configuration.getRealmFileName(), store);
            }
        }
        synchronized (store) {
            if (configuration.getSchemaVersion() > store.version) {
                if (configuration.getMigration() != null) {
                    configuration.getMigration().migrate(new DynamicRealm(store.schema),
                            store.version, configuration.getSchemaVersion());
                }
                store.version = configuration.getSchemaVersion();
            }
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        store.writeLock.lock();
        synchronized (store) {
            store.beforeTransaction = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                store.beforeTransaction.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
        }
    }

    public void commitTransaction() {
        List<RealmResults<?>> listening;
        synchronized (store) {
            store.beforeTransaction = null;
            listening = new ArrayList<>(store.listening);
        }
        store.writeLock.unlock();
        for (RealmResults<?> results : listening) {
            results.notifyChanged();
        }
    }

    /** Puts back the objects each class held at beginTransaction. */
    public void cancelTransaction() {
        synchronized (store) {
            store.tables = store.beforeTransaction;
            store.beforeTransaction = null;
        }
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Stores a copy of the object and returns the copy, which is managed by this store. */
    public <E extends RealmObject> E copyToRealm(E object) {
        E managed = copy(object, newInstance(object));
        managed.store = store;
        synchronized (store) {
            store.table(object.getClass()).add(managed);
        }
        return managed;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyToRealm(object));
        }
        return managed;
    }

    /** An object whose @PrimaryKey value is already stored overwrites that stored object. */
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            E stored = null;
            for (Field field : fields(object.getClass())) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    stored = where((Class<E>) object.getClass())
                            .equalTo(field.getName(), get(object, field.getName())).findFirst();
                }
            }
            managed.add(stored != null ? copy(object, stored) : copyToRealm(object));
        }
        return managed;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (store) {
            for (Iterator<RealmResults<?>> results = store.listening.iterator(); results.hasNext(); ) {
                if (results.next().realm == this) {
                    results.remove();
                }
            }
        }
    }

    /** The persisted fields of a model: every instance field below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object get(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in "
                + object.getClass().getSimpleName());
    }

    private static <E> E copy(E from, E to) {
        try {
            for (Field field : fields(from.getClass())) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }

    private static <E> E newInstance(E object) {
        try {
            return (E) object.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
