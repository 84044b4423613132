/*
 * Stand-in for Realm's Android library (io.realm): a query over one model class. Here the
 * conditions test field values read by reflection, over the objects the store holds.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Field names and types are not checked when a condition is added, as Realm checks them; here they
 * are only read by reflection when the query runs.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    /** Open groups, innermost first; each group is a list of alternatives joined by or(). */
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(object -> Objects.equals(Realm.get(object, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return add(object -> !Objects.equals(Realm.get(object, field), value));
    }

    /**
     * Non-string fields are matched through toString here, while Realm rejects contains on a field
     * that is not a string.
     */
    public RealmQuery<E> contains(String field, String value) {
        return add(object -> {
            Object fieldValue = Realm.get(object, field);
            return fieldValue != null && fieldValue.toString().contains(value);
        });
    }

    public RealmQuery<E> beginGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Condition>> group = groups.pop();
        return add(object -> matches(group, object));
    }

    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<E> byField = (left, right) -> {
            Comparable l = (Comparable) Realm.get(left, field);
            Comparable r = (Comparable) Realm.get(right, field);
            return l == null ? (r == null ? 0 : -1) : r == null ? 1 : l.compareTo(r);
        };
        order = sort == Sort.ASCENDING ? byField : byField.reversed();
        return this;
    }

    /**
     * Realm ignores null values when taking a maximum; here a null value in a matching object
     * throws a NullPointerException.
     */
    public Number max(String field) {
        Number max = null;
        for (E object : run()) {
            Number value = (Number) Realm.get(object, field);
            if (max == null || value.doubleValue() > max.doubleValue()) {
                max = value;
            }
        }
        return max;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored objects that match, in the query's order. */
    List<E> run() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (RealmObject object : realm.store.table(clazz)) {
                if (matches(groups.peekLast(), object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        if (order != null) {
            Collections.sort(found, order);
        }
        return found;
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(List<List<Condition>> group, Object object) {
        for (List<Condition> alternative : group) {
            boolean all = true;
            for (Condition condition : alternative) {
                all &= condition.test(object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
