/*
 * Each overridden mutator runs the ArrayList method first and only then notifies, so the listener
 * always sees the list in its new state; with no listener set, changes happen silently.
 */
package com.bellalia.structure;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that tells its listener of every change: onUpdate(true) after an add or a
 * replacement, onUpdate(false) after a removal. The listener is not saved with the list.
 */
public class ResponsiveList<T> extends ArrayList<T> {

    /**
     * A deserialized list starts without a listener, so setListener must be called on it again.
     */
    private transient Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyUpdate(boolean isAdded) {
        if (listener != null) {
            listener.onUpdate(isAdded);
        }
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        notifyUpdate(true);
        return added;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        notifyUpdate(true);
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        // One notification covers the whole batch, and one still fires when the collection is
        // empty.
        boolean added = super.addAll(items);
        notifyUpdate(true);
        return added;
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        notifyUpdate(true);
        return old;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notifyUpdate(false);
        return removed;
    }

    @Override
    public boolean remove(Object item) {
        // onUpdate(false) fires even when the item was absent and removed is false, so the
        // listener cannot tell a no-op from a real removal.
        boolean removed = super.remove(item);
        notifyUpdate(false);
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        notifyUpdate(false);
    }

    public interface Listener {
        void onUpdate(boolean isAdded);
    }
}
