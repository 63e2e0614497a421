/*
 * Fetches one thumbnail's image over HTTP and stores a resized, PNG-encoded copy of it in that
 * thumbnail. call() reads the source Uri from the Thumbnail, runs downloadImageFromUri with up to
 * 10 attempts, and writes the result back with setThumb before returning the same object.
 * Connections come from the MosaicHttpStack. The Context supplies the cache directory for the
 * temporary file and the resources used to size the thumbnail.
 */
package com.pellavan.mosaic.app.reqs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.Thumbnail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class DownloadPreviewImage implements Callable<Thumbnail> {
    private final MosaicHttpStack mStack;
    private final Context mContext;
    private final Thumbnail mThumbnail;

    public DownloadPreviewImage(Context context, Thumbnail thumbnail, MosaicHttpStack stack) {
        mContext = context;
        mThumbnail = thumbnail;
        mStack = stack;
    }

    @Override
    public Thumbnail call() throws IOException {
        Uri uri = mThumbnail.getPath();
        // At most 10 connections are opened. Once they are used up, the IOException propagates out
        // of call() and the thumbnail is left unchanged.
        byte[] buffer = downloadImageFromUri(uri,10);
        // A null result comes only from content of an unexpected type, and the thumbnail then
        // keeps whatever thumb bytes it already had.
        if (buffer != null) {
            mThumbnail.setThumb(buffer);
        }
        return mThumbnail;
    }

    /**
     * Downloads the image, following Location headers and retrying on timeouts and I/O errors,
     * and returns it scaled to the thumbnail size as PNG bytes.
     */
    private byte[] downloadImageFromUri(Uri uri, int maxRetries) throws IOException {
        Log.i(this.getClass().getSimpleName(), String.valueOf(uri));

        // A redirect hop, a timeout status and an I/O error each use up one attempt. uri is
        // reassigned on redirect, so later passes and the final error message use the latest
        // location.
        for (int retries = maxRetries; retries > 0; retries--) {
            URL url = new URL(String.valueOf(uri));
            HttpURLConnection connection = mStack.createConnection(url);
            try {
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(true);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.connect();
                int status = connection.getResponseCode();
                // A non-2xx status that is neither a redirect with a Location nor a 408 or 504
                // also falls out of the try without returning. It therefore costs an attempt, and
                // the same uri is fetched again.
                if (status < 200 || status >= 300) {
                    String location = connection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        Uri previous = uri;
                        uri = Uri.parse(location);
                        if (uri.isRelative()) {
                            uri = uri.buildUpon()
                                    .scheme(previous.getScheme())
                                    .authority(previous.getAuthority())
                                    .build();
                        }
                        continue;
                    } else if (status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
                            status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        Log.i(this.getClass().getSimpleName(), "Retry " + uri.toString());
                        continue;
                    }
                } else {
                    String contentType = connection.getContentType();
                    // A missing content type is accepted as image data. A 2xx with, say, text/html
                    // is not read and costs an attempt like a failure does.
                    if (contentType == null || contentType.startsWith("image") || contentType.contains("octet-stream")) {
                        byte[] buffer;
                        // getContent returns the first of byte[] or String that a content handler
                        // can produce, or null when none matches. In that case the body is read by
                        // hand in 2048-byte chunks.
                        Object content = connection.getContent(new Class[]{byte[].class, String.class});
                        if (content == null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] b = new byte[2048];
                            int counter;
                            InputStream is = connection.getInputStream();
                            while ((counter = is.read(b)) != -1) {
                                baos.write(b, 0, counter);
                            }
                            is.close();
                            buffer = baos.toByteArray();
                        } else if (content instanceof byte[]) {
                            buffer = (byte[]) content;
                        } else if (content instanceof String) {
                            // String content is turned back into bytes with the platform default
                            // charset.
                            buffer = ((String) content).getBytes();
                        } else {
                            buffer = null;
                        }

                        if (buffer != null) {
                            // The bytes go through a temp file in the cache dir because the loader
                            // is given a File. The file is deleted once the thumbnail is encoded
                            // or has failed.
                            File temp = File.createTempFile("image", "", mContext.getCacheDir());
                            try {
                                FileOutputStream fos = new FileOutputStream(temp, false);
                                try {
                                    fos.write(buffer);
                                } finally {
                                    fos.close();
                                }

                                Rect size = mThumbnail.getSize(mContext.getResources());
                                int width = size.width();
                                int height = size.height();
                                // The loader is asked to resize the temp file to the thumbnail's
                                // width and height with centerInside. The PNG bytes made from its
                                // bitmap then replace the raw download in buffer.
                                Bitmap thumb = MosaicApplication.with(mContext).load(temp)
                                        .skipMemoryCache().resize(width, height).centerInside().get();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument of 100 does not change
                                // the output.
                                thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                buffer = baos.toByteArray();
                            } finally {
                                temp.delete();
                            }
                        }

                        return buffer;
                    }

                }
            } catch (IOException error) {
                // An I/O error is logged and swallowed so the loop can try again.
                Log.i(this.getClass().getSimpleName(), error.getMessage());
            } finally {
                // Runs on every exit path, including continue and return, so each connection
                // opened in the loop is disconnected.
                connection.disconnect();
            }
        }

        // Reached only after every attempt failed. The message carries the last uri tried, which
        // differs from the one passed in after a redirect.
        throw new IOException("Exhausted Retries " + uri.toString());
    }
}
