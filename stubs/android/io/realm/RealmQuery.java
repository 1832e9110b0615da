/*
 * Stand-in for io.realm.RealmQuery: a filter over the in-memory Realm stand-in's objects of one
 * class. Each equalTo(field, value) keeps the objects whose declared field of that name (in the
 * class or a superclass, read by reflection) equals the value; the conditions are AND-ed. Only
 * String values are compared, as the callers use. No sorting, no other operators.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(findField(fieldName));
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E object : Realm.objectsOf(clazz)) {
            if (matches(object)) {
                results.add(object);
            }
        }
        return results;
    }

    /**
     * The first match in store order, or null.
     */
    public E findFirst() {
        for (E object : Realm.objectsOf(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private boolean matches(E object) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object fieldValue = fields.get(i).get(object);
                String value = values.get(i);
                if (value == null ? fieldValue != null : !value.equals(fieldValue)) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field findField(String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getName());
    }
}
