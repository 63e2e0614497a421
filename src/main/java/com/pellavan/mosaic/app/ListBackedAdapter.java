/*
 * An adapter for Android list views that is also a java.util.List, with its items kept in an
 * ArrayList. Subclasses supply only getView; counts, items and ids all come from the list. The
 * methods that add, remove, replace or clear items, including those on the returned list
 * iterators, notify the registered DataSetObservers so that attached views redraw. Observers live
 * in the adapter's own DataSetObservable, which the register, unregister and notify overrides all
 * share.
 */
package com.pellavan.mosaic.app;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ListBackedAdapter<T> extends BaseAdapter implements ListAdapter, List<T> {

    /**
     * The List methods and the adapter views both read and write this ArrayList directly, with no
     * locking.
     */
    private List<T> mList = new ArrayList<T>();
    /**
     * This observable is separate from BaseAdapter's, so registration and notification must all go
     * through it; if only some of those methods were overridden, observers would miss changes.
     */
    private final DataSetObservable mObservable = new DataSetObservable();

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position has the same single view type; a subclass that returns more than one here
     * must also raise getViewTypeCount, because each type must be below that count.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift as items are inserted or removed.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean add(T object) {
        // Observers hear only of real changes: when the backing list reports no change, nothing is
        // notified and false is returned.
        if (mList.add(object)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void add(int location, T object) {
        // Indexed add returns nothing, so it always notifies, but a bad location throws from the
        // list before any notification.
        mList.add(location, object);
        mObservable.notifyChanged();
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // An empty collection leaves the list unchanged, so no notification is sent.
        if (mList.addAll(collection)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        if (mList.addAll(location, collection)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        // This notifies even when the list was already empty.
        mList.clear();
        mObservable.notifyChanged();
    }

    @Override
    public boolean contains(Object object) {
        return mList.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public T get(int location) {
        return mList.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return mList.indexOf(object);
    }

    @Override
    public Iterator<T> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOf(Object object) {
        return mList.lastIndexOf(object);
    }
    
    @Override
    public ListIterator<T> listIterator() {
        // The iterator is wrapped so that add, remove and set made during iteration also notify
        // observers.
        return new ListIteratorWrapper<T>(mList.listIterator(), mObservable);
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return new ListIteratorWrapper<T>(mList.listIterator(location), mObservable);
    }

    @Override
    public T remove(int location) {
        // A bad index throws from the list first, so observers are never told of a change that did
        // not happen.
        T removed = mList.remove(location);
        mObservable.notifyChanged();
        return removed;
    }

    @Override
    public boolean remove(Object object) {
        if (mList.remove(object)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        if (mList.removeAll(collection)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        if (mList.retainAll(collection)) {
            mObservable.notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T set(int location, T object) {
        mObservable.notifyChanged();
        return mList.set(location, object);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public List<T> subList(int start, int end) {
        return mList.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @Override
    public <K> K[] toArray(K[] array) {
        return mList.toArray(array);
    }

    @Override
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Observers are told the data is no longer valid, rather than just changed.
        mObservable.notifyInvalidated();
    }

    /**
     * Navigation is delegated to the wrapped iterator, and a notification follows each add, remove
     * or set.
     */
    private static class ListIteratorWrapper<E> implements ListIterator<E> {

        private final ListIterator<E> mWrappedIterator;
        private final DataSetObservable mObservable;

        public ListIteratorWrapper(ListIterator<E> wrapped, DataSetObservable observable) {
            mObservable = observable;
            mWrappedIterator = wrapped;
        }

        @Override
        public void add(E object) {
            mWrappedIterator.add(object);
            mObservable.notifyChanged();
        }

        @Override
        public boolean hasNext() {
            return mWrappedIterator.hasNext();
        }

        @Override
        public boolean hasPrevious() {
            return mWrappedIterator.hasPrevious();
        }

        @Override
        public E next() {
            return mWrappedIterator.next();
        }

        @Override
        public int nextIndex() {
            return mWrappedIterator.nextIndex();
        }

        @Override
        public E previous() {
            return mWrappedIterator.previous();
        }

        @Override
        public int previousIndex() {
            return mWrappedIterator.previousIndex();
        }

        @Override
        public void remove() {
            // The wrapped iterator's rules still apply: remove and set throw IllegalStateException
            // unless next or previous was called since the last add or remove.
            mWrappedIterator.remove();
            mObservable.notifyChanged();
        }

        @Override
        public void set(E object) {
            mWrappedIterator.set(object);
            mObservable.notifyChanged();
        }
    }
}
