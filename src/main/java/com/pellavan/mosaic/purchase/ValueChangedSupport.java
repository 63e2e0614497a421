/*
 * Keeps an ordered list of value-changed listeners without duplicates and passes a changed id to
 * each of them in registration order. Listeners are added with register, removed with unregister,
 * and notified through onChanged.
 */
package com.pellavan.mosaic.purchase;

import java.util.LinkedList;

public class ValueChangedSupport {
    private final LinkedList<Changable.ValueChangedListener> mListeners = new LinkedList<Changable.ValueChangedListener>();

    public void unregister(Changable.ValueChangedListener listener) {
        mListeners.remove(listener);
    }

    public void onChanged(int id) {
        for (Changable.ValueChangedListener l : mListeners) {
            l.valueChanged(id);
        }
    }

    public void register(Changable.ValueChangedListener listener) {
        // The contains check uses equals, so registering the same listener twice leaves one entry
        // and it is notified only once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
