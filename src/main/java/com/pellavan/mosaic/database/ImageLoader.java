/*
 * Makes and stores a photo's thumbnail. load decodes the photo's path through the app's Picasso
 * instance, blocking the calling thread, then passes the result to the same callbacks Picasso
 * would call on a Target. Success stores PNG bytes on the Photo and syncs it through the
 * BookMaker. Failure stores an empty array. Both paths end with notifyAll on this loader, so a
 * thread waiting on its monitor wakes either way.
 */
package com.pellavan.mosaic.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pellavan.mosaic.app.MosaicApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageLoader implements Target {

    private final Photo mPhoto;
    private final BookMaker mMaker;
    
    public ImageLoader(BookMaker maker, Photo photo) {
        mMaker = maker;
        mPhoto = photo;
    }
    
    public void load(Context context, int width, int height) {
        // A photo that already has a thumb, even an empty one left by an earlier failure, is
        // skipped with no callback and no notify.
        if (mPhoto.getThumb() == null) {
            // Load the thumb from the photo's path, here on this (background) thread
            Bitmap bitmap = null;
            try {
                // get blocks until the decode finishes, so this must run off the main thread.
                // skipMemoryCache keeps this decode out of Picasso's memory cache, and
                // centerInside fits the image within width by height while keeping its aspect
                // ratio.
                bitmap = MosaicApplication.with(context).load(mPhoto.getPath())
                    .skipMemoryCache().resize(width, height).centerInside().get();
            } catch (IOException e) {
            }
            // An IOException leaves bitmap null, so it reaches the failure path like any other
            // failed decode.
            if (bitmap != null) {
                onBitmapLoaded(bitmap, null);
            } else {
                onBitmapFailed(null);
            }
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Failed, set the thumbnail to empty so we don't try this again
        mPhoto.setThumb(new byte[0]);
        // Notify our synchronized block that we're done
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Successfully loaded the bitmap
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the stored bytes are an exact copy of the resized bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        mPhoto.setThumb(stream.toByteArray());
        // Update the photo in the database
        mMaker.sync(mPhoto);
        // Notify our synchronized block that we're done
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Ignore this
    }

}
