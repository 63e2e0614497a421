/*
 * Supplies a component's current value packaged as a Bundle.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;

public interface Bundler {

    public Bundle getValue();

}
