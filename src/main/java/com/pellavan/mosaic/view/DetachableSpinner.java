/*
 * A Spinner whose constructors pass straight to Spinner and whose onDetachedFromWindow is widened
 * from protected to public, so code holding the view can call the detach step directly; the call
 * only runs Spinner's own handling.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class DetachableSpinner extends Spinner {
    public DetachableSpinner(Context context) {
        super(context);
    }

    public DetachableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DetachableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public DetachableSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }
    
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    }
}
