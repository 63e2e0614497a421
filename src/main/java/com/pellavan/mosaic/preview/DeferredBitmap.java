/*
 * Supplies a bitmap on demand through get, which may return null.
 */
package com.pellavan.mosaic.preview;

import android.graphics.Bitmap;

public interface DeferredBitmap {
	public abstract Bitmap get();
}
