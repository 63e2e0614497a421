/*
 * Packs albums, photos, order receipts and a completion PendingIntent into Intent extras under
 * fixed keys, and reads them back on the receiving side. Albums and photos are copied through
 * their copy constructors before packing. An album can instead travel as a content URI built by
 * ProjectResolver. getAlbum prefers the parceled extra, falls back to that URI and looks the album
 * up through the book maker, and off the main thread it also refreshes a parceled album. Each pack
 * method returns the intent it was given, so calls can be chained.
 */
package com.pellavan.mosaic.app;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.ProjectResolver;

import java.util.ArrayList;

public class IntentUtils {

    /**
     * There are no instances; only the static helpers are used.
     */
    private IntentUtils() {}

    /**
     * Each pack method and its matching getter share one of these keys, so a key must stay the
     * same on both sides of an intent.
     */
    private static final String EXTRA_ALBUM = "album";
    private static final String EXTRA_ON_COMPLETE = "onCompleted";
    private static final String EXTRA_PHOTOS = "photos";
    private static final String EXTRA_ORDER_RECEIPT = "order_receipt";

    public static Intent packAlbum(Intent intent, Album album) {
        // The copy, not the caller's object, is what goes into the extras.
        Album strippedAlbum = new Album(album);
        intent.putExtra(EXTRA_ALBUM, strippedAlbum);
        return intent;
    }

    public static Intent packPhotos(Intent intent, ArrayList<Photo> photos) {
        // The capacity of 20 only presizes the list: any number of photos is copied, and an empty
        // input packs an empty list.
        ArrayList<Photo> strippedPhotos = new ArrayList<Photo>(20);
        for (Photo photo : photos) {
            Photo strippedPhoto = new Photo(photo);
            strippedPhotos.add(strippedPhoto);
        }
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, strippedPhotos);
        return intent;
    }

    public static Intent packOrderReceipt(Intent intent, OrderReceipt receipt) {
        intent.putExtra(EXTRA_ORDER_RECEIPT, receipt);
        return intent;
    }

    public static Intent packAlbumIndirect(Intent intent, Album album) {
        // Only the album id travels, as a URI, so the receiver must resolve it through getAlbum,
        // which reads the row at that time.
        intent.setData(ProjectResolver.uriForAlbum(album.getId()));
        return intent;
    }

    public static OrderReceipt getOrderReceipt(Intent intent) {
        return intent.getParcelableExtra(EXTRA_ORDER_RECEIPT);
    }

    public static Intent uponCompletion(Intent intent, PendingIntent pendingIntent) {
        intent.putExtra(EXTRA_ON_COMPLETE, pendingIntent);
        return intent;
    }

    public static Album getAlbum(Context context, Intent intent) {
        // The parceled extra wins, and the URI is looked at only when that extra is absent.
        Album album = intent.getParcelableExtra(EXTRA_ALBUM);
        if (album == null && intent.getData() != null) {
            Uri uri = intent.getData();
            // The URI is used only if its authority is ProjectResolver's and its first path
            // segment is the album type; any other URI leaves album null.
            if (TextUtils.equals(uri.getAuthority(), ProjectResolver.AUTHORITY)
                    && uri.getPathSegments().indexOf(ProjectResolver.TYPE_ALBUM) == 0) {
                // The album is read back from the book maker by the id that ends the URI. With no
                // such row, refresh hands back the bare album it was given, and null is returned.
                Album byId = new Album(ContentUris.parseId(uri));
                album = MosaicApplication.get(context).getBookMaker().refresh(byId);
                if (album == byId) {
                    album = null;
                }
            }
        } else if (album != null && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // If this is the UI thread, we trust the passed album.  Otherwise,
            // this offers an opportunity of serializing/deserializing to a freshened item.
            album = MosaicApplication.get(context).getBookMaker().refresh(album);
        }
        return album;
    }

    public static ArrayList<Photo> getPhotos(Context context, Intent intent) {
        // Returns the copies written by packPhotos, or null when that extra was never set.
        return intent.getParcelableArrayListExtra(EXTRA_PHOTOS);
    }
}
