/*
 * Lets a component accept listeners that are told the int id of what changed.
 */
package com.pellavan.mosaic.purchase;

public interface Changable {

    public static interface ValueChangedListener {

        public void valueChanged(int id);

    }

    public void registerValueChangeListener(ValueChangedListener valueChangedListener);

}
