/*
 * Stands in for the device's image MediaStore: a ContentProvider holding one images table in an
 * in-memory SQLite database, registered under the media authority so queries through the content
 * resolver reach it. write produces real 4×3 image files, and add inserts a row for a file with
 * its MediaStore columns. The Scanner shadow sends MediaScannerConnection.scanFile through add.
 * register has to run before anything queries the store, and each call builds a new, empty one.
 */
package com.pellavan.mosaic.books;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's MediaStore in tests: an in-memory images table behind the "media" authority, queried
 * as the platform's media provider does (the caller's selection in parentheses, its arguments
 * bound), and the media scanner (Scanner, a shadow) that indexes a file there.
 */
public class DeviceMediaStore extends ContentProvider {
    /**
     * Created in onCreate, and lives only as long as this provider instance.
     */
    private SQLiteDatabase mDb;

    /** Registers a fresh store for the "media" authority. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(DeviceMediaStore.class).create(info);
    }

    /** Writes a small image of one colour (its colour from the name, its type from the extension) at dir/name. */
    public static File write(File dir, String name) throws IOException {
        // mkdirs creates the bucket folder if needed; its result is not checked.
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                // Every pixel gets the low 24 bits of the name's hash, so one name always gives
                // the same colour and different names almost always give different content.
                image.setRGB(x, y, name.hashCode() & 0xffffff);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any name not ending in .png or .gif is written as JPEG.
            ImageIO.write(image, name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : "jpeg", out);
        }
        return file;
    }

    /** Indexes a file as the media scanner does: its folder is its bucket. */
    public static Uri add(Context context, File file) {
        String name = file.getName().toLowerCase(Locale.US);
        // The extension is everything after the last dot, lowercased; a name with no dot yields
        // the whole name, since lastIndexOf gives -1 and the substring starts at 0.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // jpg maps to image/jpeg, and other extensions are used as they are, such as png to
        // image/png and gif to image/gif.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        // Bucket id is the hash of the lowercased parent path, so all files in one folder share a
        // bucket, and the display name is the folder's own name, such as Camera.
        values.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        // MediaStore keeps this column in seconds, so the file's millisecond time is divided by
        // 1000.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The media scanner: indexes each path and reports its content URI. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = add(context, new File(path));
                // The callback is optional; when given, it receives each path with the URI of its
                // new row.
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that exists only in memory.
        mDb = SQLiteDatabase.create(null);
        // width, height and datetaken are never set by add and stay null.
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                + "mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT, _size INTEGER, "
                + "width INTEGER, height INTEGER, datetaken INTEGER, date_modified INTEGER, orientation INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("images");
        // A URI with more than three path segments, such as external/images/media/5, names one
        // row. Its id is matched first and becomes the first bound argument, ahead of the
        // caller's.
        if (uri.getPathSegments().size() > 3) {
            builder.appendWhere("_id=?");
            String[] args = { uri.getLastPathSegment() };
            if (selectionArgs != null) {
                // copyOf pads the array to the full length, and the caller's arguments are then
                // copied in after the id.
                args = java.util.Arrays.copyOf(args, 1 + selectionArgs.length);
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        // The builder puts the caller's selection in parentheses after the appended _id condition,
        // joined with AND.
        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the external images URI whatever URI the insert came in
        // on; a failed insert returns -1, so the URI ends in -1.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mDb.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
