/*
 * Callback interface that hands a single input value, of any type, to a listener.
 */
package com.pellavan.mosaic.purchase;

public interface SimpleInputListener {
    public void onReceiveInput(Object input);
}
