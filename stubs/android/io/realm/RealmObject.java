/*
 * Stand-in for io.realm.RealmObject: the base class of the objects that the in-memory Realm
 * stand-in stores. Its subclasses are plain classes whose fields are matched by name in
 * RealmQuery.equalTo. Identity is object identity (a stored object is the object itself).
 */
package io.realm;

public abstract class RealmObject {

    /**
     * Removes this object from the store.
     */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
