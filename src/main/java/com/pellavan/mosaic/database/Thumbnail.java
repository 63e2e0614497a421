/*
 * Something with a Uri, a display size and settable thumbnail bytes, as implemented by Photo.
 */
package com.pellavan.mosaic.database;

import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;

public interface Thumbnail {

    public Uri getPath();
    
    public Rect getSize(Resources resources);
    
    public void setThumb(byte[] thumb);
    
}
