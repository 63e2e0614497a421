/*
 * Thin helpers over the Picasso instance from MosaicApplication.with. One binds a URI into an
 * ImageView with a chosen scale type and an optional placeholder. The other is a list recycler
 * hook that cancels pending loads.
 */
package com.pellavan.mosaic.app;

import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

/**
 * Loads images into views through the application's Picasso instance.
 */
public class ImageHelper {

    public enum ScaleType {
        CenterCrop,
        CenterInside
    }

    public static void bind(ImageView view, Uri uri, ScaleType scaleType) {
        // Same as the four-argument form, with no placeholder.
        bind(view, uri, scaleType, 0);
    }

    /**
     * Fits the image to the view once it is laid out. A null uri clears the view (to the
     * placeholder, if any) and cancels what it was loading.
     *
     * @param placeholder drawable shown while loading; 0 for none.
     */
    public static void bind(ImageView view, Uri uri, ScaleType scaleType, int placeholder) {
        RequestCreator request = MosaicApplication.with(view.getContext()).load(uri).fit();
        // A switch on a null scaleType throws NullPointerException before any load starts.
        switch (scaleType) {
            case CenterCrop:
                request.centerCrop();
                break;
            case CenterInside:
                request.centerInside();
                break;
        }
        // Picasso refuses a placeholder of 0.
        if (placeholder != 0) {
            request.placeholder(placeholder);
        }
        request.into(view);
    }

    /**
     * Cancels the load of a list cell's image when the cell goes to the scrap heap, so a recycled
     * cell does not briefly show a late image of its previous position.
     */
    public static class RecyclerNotifier implements AbsListView.RecyclerListener {
        @Override
        public void onMovedToScrapHeap(View view) {
            // Only a scrapped cell that is itself an ImageView is matched. An image nested inside
            // a layout cell keeps loading.
            if (view instanceof ImageView) {
                MosaicApplication.with(view.getContext()).cancelRequest((ImageView) view);
            }
        }
    }
}
