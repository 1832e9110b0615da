/*
 * Stand-in for io.realm.Realm (the Realm database, which no registry serves here). One in-memory
 * store for the whole process: objects are kept per class in the order they were added, and the
 * objects themselves are stored (no copies), so a change made to a found object is the stored
 * change, as with Realm's managed objects. Nothing is written to disk, so the store lives as long
 * as the process. The app uses it from the main thread only, so a transaction marks a batch of
 * writes and does nothing more; there is no rollback, no schema, no async API and no change listener.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Realm DEFAULT = new Realm();
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Adds the object to the store.
     */
    public void copyToRealm(RealmObject object) {
        List<RealmObject> objects = STORE.get(object.getClass());
        if (objects == null) {
            objects = new ArrayList<>();
            STORE.put(object.getClass(), objects);
        }
        objects.add(object);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * The stored objects of one class, in the order they were added (a snapshot).
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        List<RealmObject> objects = STORE.get(clazz);
        return objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects);
    }

    static void remove(RealmObject object) {
        List<RealmObject> objects = STORE.get(object.getClass());
        if (objects != null) {
            objects.remove(object);
        }
    }
}
