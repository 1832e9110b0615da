/*
 * Stand-in for io.realm.RealmResults: the list of objects that a RealmQuery of the in-memory Realm
 * stand-in found, in store order. It is a snapshot (an ArrayList), not a live view; its elements
 * are the stored objects themselves.
 */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults() {
    }

    /**
     * Removes every object of these results from the store, and empties the list.
     */
    public void deleteAllFromRealm() {
        for (E object : this) {
            object.deleteFromRealm();
        }
        clear();
    }
}
