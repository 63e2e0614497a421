/*
 * Copies a list of photo uris (local content or http(s) addresses) into files under the public
 * DCIM folder, has the media scanner index them, and reports the outcome through broadcasts.
 * Callers set the sources with setUris and, if needed, a partner with setPartner, then start a
 * loader that uses this object as its callbacks. The background task copies that shared state
 * under this object's lock and then works in passes: work out each source's name and type, reserve
 * a unique destination file, copy the bytes, then scan the copies. One LOAD_FAILED broadcast goes
 * out for each job that did not copy, and LOAD_COMPLETE goes out once after the last scan reports,
 * or straight away if nothing copied.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PhotoImporter implements LoaderManager.LoaderCallbacks<List<PhotoImporter.SrcDest>> {
    /**
     * Broadcast actions sent through mAppContext; LOAD_COMPLETE_URIS is the extra key for the list
     * of file: uris of scanned PNG and JPEG copies.
     */
    public final static String LOAD_FAILED = "com.pellavan.mosaic.CreateMosaic.loadFailed";
    public final static String LOAD_COMPLETE = "com.pellavan.mosaic.CreateMosaic.loadComplete";
    public final static String LOAD_COMPLETE_URIS = "com.pellavan.mosaic.CreateMosaic.loadCompleteUris";
    /**
     * Used for the content resolver, resources and broadcasts, including from the loader's
     * background thread.
     */
    private Context mAppContext;
    /**
     * Replaced as a whole by setUris and read by the loader under this object's lock; it must be
     * set before the loader runs.
     */
    private List<SrcDest> mSrcDests;
    /**
     * Optional partner: the name selects a partner-specific import folder, and the id is
     * registered with the book maker for each copied file; when both are null, the plain import
     * folder is used.
     */
    private String mPartnerName;
    private String mPartnerId;

    /**
     * Counts down one scan callback per submitted path and sends a single LOAD_COMPLETE when the
     * count reaches zero. It must be built with the exact number of paths passed to scanFile.
     * Because a count of zero would never be reached by decrementing, the caller broadcasts
     * directly in that case.
     */
    private static class CountingScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        private Context mAppContext;
        private int mCount;
        private ArrayList<Uri> mUris;

        public CountingScanCompletedListener(Context appContext, int count) {
            mAppContext = appContext;
            mCount = count;
            mUris = new ArrayList<Uri>();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The decrement comes first, so a path whose scan failed (null uri) still counts
            // toward completion.
            --mCount;
            if (uri != null) {
                Log.i("CreateMosaic", "onScanCompleted " + path + " " + uri.toString());
                String[] projection =
                    new String[] { MediaStore.Images.Media.MIME_TYPE };
                // Reads the indexed row's MIME type, because only PNG and JPEG results are
                // collected.
                Cursor mediaCursor = mAppContext.getContentResolver().query(uri, projection,
                                                                            null, null, null);
                int mediaCount = mediaCursor.getCount();
                if (mediaCount > 0) {
                    mediaCursor.moveToPosition(0);
                    String mineType = mediaCursor.getString(0);
                    if (mineType.equals("image/png") || mineType.equals("image/jpeg")) {
                        // The reported value is the file's file: uri, encoded as the photo choosers
                        // build it, not the media-store uri.
                        mUris.add(Uri.parse(StringUtils.encodeFile(path)));
                    }
                }
                mediaCursor.close();
            }
            // Failed or non-image scans add nothing, so the broadcast list can be shorter than the
            // number of paths scanned.
            if (mCount == 0) {
                Intent intent = new Intent();
                intent.setAction(LOAD_COMPLETE);
                intent.putParcelableArrayListExtra(LOAD_COMPLETE_URIS, mUris);
                mAppContext.sendBroadcast(intent);
            }
        }
    }

    public static class SrcDest {
        public Uri mSrc;
        public String mName;
        public String mMineType;
        public File mDest;
        public boolean mSuccess;

        public SrcDest(Uri src, File dest) {
            mSrc = src;
            mName = null;
            mMineType = "*/*";
            mDest = dest;
            mSuccess = false;

        }
    }
    
    /**
     * Builds one fresh SrcDest per non-null uri, in order, with no destination yet. A load already
     * running keeps its own copy of the previous list.
     */
    public void setUris(List<Uri> uris) {
        synchronized (this) {
            mSrcDests = new ArrayList<SrcDest>();
            for (Uri uri : uris) {
                if (uri != null) {
                    mSrcDests.add(new SrcDest(uri, null));
                }
            }
        }
    }

    public void setPartner(String partnerName, String partnerId) {
        synchronized (this) {
            mPartnerName = partnerName;
            mPartnerId = partnerId;
        }
    }

    public PhotoImporter(Context appContext) {
        mAppContext = appContext;
    }

    public boolean isRemote(Uri src) {
        return !TextUtils.isEmpty(src.getScheme()) &&
            (src.getScheme().equals("http") || src.getScheme().equals("https"));
    }
    
    @Override
    public Loader<List<SrcDest>> onCreateLoader(int id, Bundle args) {
        // The whole import runs on the loader's background thread. The returned list goes to
        // onLoadFinished, which ignores it, so results reach the rest of the app only through
        // broadcasts.
        return new SmartAsyncTaskLoader<List<SrcDest>>(mAppContext) {
            @Override
            public List<SrcDest> loadInBackground() {
                List<SrcDest> srcDests;
                String partnerName;
                String partnerId;
                
                // Taken under the same lock as the setters, so a later setUris or setPartner
                // cannot change this run partway through.
                synchronized (PhotoImporter.this) {
                    srcDests = new ArrayList<SrcDest>(mSrcDests);
                    partnerName = mPartnerName;
                    partnerId = mPartnerId;
                }
                
                // First pass: name and type. A uri with no scheme keeps a null name, so it later
                // gets no destination and is reported as failed.
                for (SrcDest srcDest : srcDests) {
                    if (srcDest.mSrc.getScheme() != null) {
                        // The media store row supplies a path (DATA) and a MIME type. A provider
                        // that rejects this projection throws IllegalArgumentException, which is
                        // treated the same as returning no row.
                        if (srcDest.mSrc.getScheme().equals("content")) {
                            Cursor cursor = null;
                            String[] projection =
                                new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
                            try {
                                cursor = mAppContext.getContentResolver().query(
                                    srcDest.mSrc, projection, null, null, null);
                            } catch (IllegalArgumentException e) {
                                cursor = null;
                            }
                            // When there is no row, the name stays null, so no destination is made
                            // and the job fails.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToPosition(0);
                                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                if (columnIndex != -1) {
                                    String value = cursor.getString(columnIndex);
                                    if (value != null) {
                                        // The name is the last segment of the stored path, e.g.
                                        // "/sdcard/DCIM/x.jpg" gives "x.jpg".
                                        Uri copySrc = Uri.parse(cursor.getString(columnIndex));
                                        srcDest.mName = copySrc.getLastPathSegment();
                                        // When the DATA column holds an http(s) address, the
                                        // download uses that address instead. getLastPathSegment
                                        // has already decoded its last segment for the file name,
                                        // e.g. "a%20b.jpg" becomes "a b.jpg".
                                        if (isRemote(copySrc)) {
                                            srcDest.mSrc = copySrc;
                                        }
                                    }
                                }
                                
                                // A MIME type found here stops the resolver fallback below from
                                // running.
                                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                                if (columnIndex != -1) {
                                    String value = cursor.getString(columnIndex);
                                    if (value != null) {
                                        srcDest.mMineType = cursor.getString(columnIndex);
                                    }
                                }

                                // fall back to the resolver's type when the cursor gave none
                                if (srcDest.mMineType.equals("*/*")) {
                                    String value = mAppContext.getContentResolver().getType(srcDest.mSrc);
                                    if (value != null) {
                                        srcDest.mMineType = value;
                                    }
                                }

                                // Without a name from DATA, PNG and JPEG get a generic name, and
                                // any other type uses the uri's last segment. For example,
                                // ".../media/42" gives "42". Repeated names are made unique later
                                // by createDestFile.
                                if (srcDest.mName == null) {
                                    if (srcDest.mMineType.equals("image/png")) {
                                        srcDest.mName = "image.png";
                                    } else if (srcDest.mMineType.equals("image/jpeg")) {
                                        srcDest.mName = "image.jpg";
                                    } else {
                                        srcDest.mName = srcDest.mSrc.getLastPathSegment();
                                    }

                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            srcDest.mName = srcDest.mSrc.getLastPathSegment();
                        }
                    }
                }
                
                // Second pass: a destination is reserved only for jobs that have none yet. A null
                // result leaves the job without a copy, and it is reported as failed.
                for (SrcDest srcDest : srcDests) {
                    if (srcDest.mDest == null) {
                        srcDest.mDest = createDestFile(srcDest, partnerName);
                    }
                }

                // Third pass: copy each job that has a destination.
                for (SrcDest srcDest : srcDests) {
                    if (srcDest.mDest != null) {
                        InputStream in = null;
                        OutputStream out = null;
                        // Bytes written so far; any I/O error resets it to zero, which marks the
                        // job as failed.
                        int total = 0;

                        try {
                            byte[] buf = new byte[2048];
                            int len;

                            // Remote sources are streamed through a URL connection. All other
                            // sources go through the content resolver, which also opens file:
                            // uris.
                            if (isRemote(srcDest.mSrc)) {
                                URL url = new URL(srcDest.mSrc.toString());
                                in = url.openConnection().getInputStream();
                            } else {
                                in = getContext().getContentResolver().openInputStream(srcDest.mSrc);
                            }
                            out = new FileOutputStream(srcDest.mDest);
                            while ((len = in.read(buf, 0, buf.length)) > 0) {
                                total += len;
                                out.write(buf, 0, len);
                            }
                        } catch (FileNotFoundException e) {
                            Log.i("CreateMosaic", "FileNotFoundException " + e.toString());
                            total = 0;
                        } catch (IOException e) {
                            Log.i("CreateMosaic", "IOException " + e.toString());
                            total = 0;
                        }

                        // Both streams are closed after either outcome, and errors during close
                        // are ignored.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }

                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }

                        // Success means the copy ran to its end without an error and wrote at
                        // least one byte. Otherwise the reserved file, empty or cut short, is
                        // deleted so it is not left behind.
                        if (total == 0) {
                            srcDest.mDest.delete();
                        } else {
                            srcDest.mSuccess = true;
                            // When a partner id is set, the copy's encoded file: path is
                            // registered with the book maker for that partner.
                            if (partnerId != null) {
                                MosaicApplication app = MosaicApplication.get(mAppContext);
                                app.getBookMaker().addPartner(StringUtils.encodeFile(srcDest.mDest.getPath()), partnerId);
                            }
                        }
                    }

                    // This runs for every job, including those that never got a destination, so
                    // one LOAD_FAILED goes out per failed job.
                    if (!srcDest.mSuccess) {
                        Intent intent = new Intent();
                        intent.setAction(LOAD_FAILED);
                        mAppContext.sendBroadcast(intent);
                    }
                }
                
                // use the listener to build a list of uris that have been
                // successfully scanned and indexed as media
                List<String> scanPaths = new ArrayList<String>();
                // Final pass: only successful copies are handed to the media scanner.
                for (SrcDest srcDest : srcDests) {
                    if (srcDest.mSuccess) {
                        scanPaths.add(srcDest.mDest.getPath());
                    }
                }
                final CountingScanCompletedListener countingScanCompletedListener =
                    new CountingScanCompletedListener(mAppContext, scanPaths.size());
                // With nothing to scan, LOAD_COMPLETE is sent here without the LOAD_COMPLETE_URIS
                // extra. Otherwise the listener sends it after the last scan callback, which can
                // arrive after this method has returned.
                if (scanPaths.size() == 0) {
                    Intent intent = new Intent();
                    intent.setAction(LOAD_COMPLETE);
                    mAppContext.sendBroadcast(intent);
                } else {
                    MediaScannerConnection.scanFile(mAppContext,
                        scanPaths.toArray(new String[scanPaths.size()]),
                        null /* mimeTypes */, countingScanCompletedListener);
                }

                return srcDests;
            }
        };
    }

    /**
     * Left empty because outcomes are delivered by broadcast.
     */
    @Override
    public void onLoadFinished(Loader<List<SrcDest>> loader, List<SrcDest> copies) {
    }

    @Override
    public void onLoaderReset(Loader<List<SrcDest>> loader) {
    }

    /**
     * Returns "<DCIM>/<app name>/<import folder>/" with a trailing slash, or null unless the
     * storage state starts with the mounted value. The read-only state's value begins with the
     * same text, so it also passes this test. With a partner, the folder name is the
     * import_partner_folder resource formatted with that partner's name.
     */
    private String getDestPath(String partnerName) {
        String dstPath = null;

        String externalState = Environment.getExternalStorageState();
        if (externalState.startsWith(Environment.MEDIA_MOUNTED)) {
            String appName = mAppContext.getResources().getString(R.string.app_name);
            String importFolder;
            if (partnerName == null) {
                importFolder = mAppContext.getResources().getString(R.string.import_folder);
            } else {
                importFolder = String.format(mAppContext.getResources().getString(
                    R.string.import_partner_folder), partnerName);
            }
            dstPath = new StringBuilder(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath()).append("/").append(appName)
                .append("/").append(importFolder).append("/").toString();
        }
        
        return dstPath;
    }
    
    /**
     * Creates an empty file to reserve a unique name. Returns null when there is no name, storage
     * is unavailable, the name is empty, "." or "..", or no file can be created in the folder.
     */
    private File createDestFile(SrcDest srcDest, String partnerName) {
        if (srcDest.mName != null) {
            String dstPath = getDestPath(partnerName);

            if (dstPath == null) {
                return null;
            }

            // Only the last component of the name is kept, so a name such as "a/b.jpg" is stored
            // as "b.jpg" directly inside the import folder.
            String name = new File(srcDest.mName).getName();
            if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                return null;
            }

            File importFolder = new File(dstPath);
            // The result of mkdirs is not checked; a folder that could not be made shows up later
            // as an IOException from createNewFile.
            if (!importFolder.exists()) {
                importFolder.mkdirs();
            }
            String dstFile = new StringBuilder(dstPath).append(name).toString();
            File copyDest = new File(dstFile);
            // The plain name is tried first. createNewFile reserves it on disk, so a later job in
            // the same run with the same name moves on to a numbered name. If creating it throws,
            // the numbered names below are tried instead.
            if (!copyDest.exists()) {
                try {
                    copyDest.createNewFile();
                    Log.i("CreateMosaic",
                            new StringBuilder(srcDest.mSrc.toString()).append(" -> ").append(dstFile).toString());
                    return copyDest;
                } catch (IOException e) {
                }
            }
            // On a name clash, " (n)" is inserted before the last dot, starting at 2: "photo.jpg"
            // becomes "photo (2).jpg", then "photo (3).jpg". A name with no dot becomes "photo
            // (2)". A '%' of the path is doubled, so the format reads it as itself.
            String format;
            int index = dstFile.lastIndexOf('.');
            if (index > -1) {
                format = new StringBuilder(dstFile.substring(0, index).replace("%", "%%")).append(" (%d)")
                        .append(dstFile.substring(index, dstFile.length()).replace("%", "%%")).toString();
            } else {
                format = new StringBuilder(dstFile.replace("%", "%%")).append(" (%d)").toString();
            }
            // Counting starts at 2 and goes up. A name that already exists is skipped, while a
            // creation error ends the search with null.
            int i = 2;
            while (i <= Integer.MAX_VALUE) {
                dstFile = String.format(format, i);
                copyDest = new File(dstFile);
                if (!copyDest.exists()) {
                    try {
                        copyDest.createNewFile();
                        Log.i("CreateMosaic",
                                new StringBuilder(srcDest.mSrc.toString()).append(" -> ").append(dstFile)
                                .toString());
                        return copyDest;
                    } catch (IOException e) {
                        // The folder takes no new file (read-only or not made); no name will do.
                        return null;
                    }
                }
                i++;
            }
        }
        return null;
    }
}
