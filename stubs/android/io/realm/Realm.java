/*
 * Stand-in for io.realm.Realm (the Realm database, which no registry serves here). One in-memory
 * store for the whole process: objects are kept per class in the order they were added, and the
 * objects themselves are stored (no copies), so a change made to a found object is the stored
 * change, as with Realm's managed objects. Nothing is written to disk, so the store lives as long
 * as the process. A transaction is a process-wide lock around a batch of writes; there is no
 * rollback, no schema, no async API and no change listener.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Realm DEFAULT = new Realm();
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    /**
     * Adds the object to the store and returns it (an object already stored is not added twice).
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                STORE.put(object.getClass(), objects);
            }
            if (!objects.contains(object)) {
                objects.add(object);
            }
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * The stored objects of one class, in the order they were added (a snapshot).
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(clazz);
            return objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects);
        }
    }

    static void remove(RealmObject object) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(object.getClass());
            if (objects != null) {
                objects.remove(object);
            }
        }
    }
}
