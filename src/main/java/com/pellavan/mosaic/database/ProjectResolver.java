/*
 * Content provider for albums under the com.pellavan.mosaic authority. It matches three Uri
 * shapes: all albums, one album by id, and one photo of an album by its position. Deletion goes
 * through the BookMaker obtained in onCreate, and each album's photos are removed before the
 * album's row is deleted.
 */
package com.pellavan.mosaic.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pellavan.mosaic.app.MosaicApplication;

import java.util.List;

/**
 * A provider for Mosaic's main table
 */
public class ProjectResolver extends ContentProvider {
    
    public static final String TYPE_ALBUM = "album";
    
    public static final String AUTHORITY = "com.pellavan.mosaic";
    
    /**
     * Shared by all instances. It maps Uris to the CODE_ constants below, and unmatched Uris give
     * NO_MATCH.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    private static final int CODE_ALL_ALBUM = 0;
    private static final int CODE_SPECIFIC_ALBUM = 1;
    private static final int CODE_SPECIFIC_PHOTO = 2;
    
    private BookMaker mTableMaker;
    
    public ProjectResolver() {
        sMatcher.addURI(AUTHORITY, TYPE_ALBUM, CODE_ALL_ALBUM);
        sMatcher.addURI(AUTHORITY, TYPE_ALBUM + "/#", CODE_SPECIFIC_ALBUM);
        sMatcher.addURI(AUTHORITY, TYPE_ALBUM + "/#/photo/#", CODE_SPECIFIC_PHOTO);
    }
    
    public static Uri uriForAlbum(long id) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(TYPE_ALBUM);
        ContentUris.appendId(builder, id);
        return builder.build();
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (sMatcher.match(uri)) {
            case CODE_ALL_ALBUM:
                int i = 0;
                for (Album albumElement : mTableMaker.getAlbums()) {
                    deleteSingleAlbum(albumElement);
                    i++;
                }
                // The count is the number of albums getAlbums returned, each one emptied and
                // deleted.
                return i;
            case CODE_SPECIFIC_ALBUM:
                // An Album built from just the id is enough to find its photos and its row.
                Album a = new Album(ContentUris.parseId(uri));
                deleteSingleAlbum(a);
                return 1;
            case CODE_SPECIFIC_PHOTO:
                // The last segment is the index of the photo in the album
                int photoIndex = (int) ContentUris.parseId(uri);
                List<String> paths = uri.getPathSegments();
                // The album id will be the 2nd last entry
                long albumId = Long.valueOf(paths.get(paths.size() - 2));
                Album albumToAlter = new Album(albumId);
                List<Photo> photos = mTableMaker.getPhotos(albumToAlter);
                Photo p = photos.get(photoIndex);
                mTableMaker.removePhoto(albumToAlter, p);
                return 1;
            default:
                break;
        }
        return 0;
    }
    
    private void deleteSingleAlbum(Album a) {
        // Remove every photo from the album
        for (Photo photoElement : mTableMaker.getPhotos(a)) {
            mTableMaker.removePhoto(a, photoElement);
        }
        // Remove it from the database
        mTableMaker.getWritableDatabase().delete("album",
                String.format("%s=?", DatabaseObject.ID), new String[] {
                    a.getIdAsString()
                });
    }
    
    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            default:
                break;
        }
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    
    @Override
    public boolean onCreate() {
        // delete depends on this BookMaker, and onCreate runs before any other call to this
        // provider.
        mTableMaker = MosaicApplication.get(getContext()).getBookMaker();
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
}
