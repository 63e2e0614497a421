/*
 * Swaps in a bundled typeface for text views whose inflation attributes ask for the medium
 * sans-serif family. Callers pass the attribute set used to inflate the view, and a view that asks
 * for anything else keeps its own typeface.
 */
package com.pellavan.mosaic.app;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Gives inflated text views the app's bundled fonts: the platforms of the app's era have no
 * "sans-serif-medium", so a view that asks for it in XML gets Roboto-Medium from the assets.
 */
public class TypefaceUtil {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private static Typeface sMedium;

    public static void applyTextToView(TextView view, AttributeSet attrs) {
        if (attrs != null && "sans-serif-medium".equals(attrs.getAttributeValue(ANDROID_NAMESPACE, "fontFamily"))) {
            // Loaded once; every view shares the typeface.
            if (sMedium == null) {
                sMedium = Typeface.createFromAsset(view.getContext().getAssets(), "Roboto-Medium.ttf");
            }
            view.setTypeface(sMedium);
        }
    }
}
