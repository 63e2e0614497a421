/*
 * Uploads one photo to an album's photos endpoint as a hand-built multipart POST over
 * HttpURLConnection and returns the parsed JSON reply. post refuses photos that are already SAVED
 * or LINKED. REMOTE photos pass their URL as a query parameter, and only UNSAVED photos stream a
 * local file through EfficientContentBody. The URI goes through the stack's CSRF rewrite first,
 * and a token header in the reply is handed back to the stack for later calls. A body that is not
 * JSON raises ParseError, and any status other than 200 raises MosaicWebError.
 */
package com.pellavan.mosaic.app.reqs;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.MosaicWebError;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageRequest {
    private final Album mAlbum;
    private final Photo mPhoto;

    private static final String IMAGE_UPLOAD = "Image-Upload";

    /**
     * Filled with the album's mosaic id.
     */
    private static final String PATH = "/projects/%s/photos.json";

    public UploadImageRequest(Album album, Photo photo) {
        this.mAlbum = album;
        this.mPhoto = photo;
    }

    public JSONObject post(Uri baseUri, MosaicHttpStack httpStack) throws IOException, MosaicWebError, ParseError {
        // Photos with these statuses are already on the server, so uploading them again is treated
        // as a caller error.
        if(mPhoto.getStatus() == Photo.Status.SAVED || mPhoto.getStatus() == Photo.Status.LINKED) {
            throw new IllegalStateException("Photo already saved");
        }

        Uri.Builder uriBuilder = baseUri.buildUpon();
        // path() replaces any path already present on baseUri instead of appending to it.
        uriBuilder.path(String.format(PATH, mAlbum.getMosaicId()));
        uriBuilder.appendQueryParameter("photo_uuid", String.valueOf(mPhoto.getMosaicUUID()));
        if(mPhoto.getPartner() != null) {
            uriBuilder.appendQueryParameter("partner", mPhoto.getPartner());
        }
        // For a REMOTE photo, the server fetches the image from this URL, so no file part is
        // attached.
        if(mPhoto.getStatus() == Photo.Status.REMOTE) {
            uriBuilder.appendQueryParameter("photo[remote_image_url]", mPhoto.getPath().toString());
        }

        // The CSRF rewrite must happen before the URI is turned into a URL and a connection.
        Uri uri = httpStack.rewriteUriWithCsrf(uriBuilder.build());
        URL url = new URL(String.valueOf(uri));
        HttpURLConnection conn = httpStack.createConnection(url);

        // Uses a fixed multipart boundary in browser-compatible mode with UTF-8 for part headers.
        final MultipartEntity part =
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "ManaMana",
                        Charset.forName("UTF-8"));

        // Only UNSAVED photos add an image part; for any other status the multipart body has no
        // parts.
        if(mPhoto.getStatus() == Photo.Status.UNSAVED) {
            File f = new File(mPhoto.getPath().getPath());
            ContentBody contentBody = new EfficientContentBody(f);
            part.addPart("image", contentBody);
        }

        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");

        // The entity can report its length up front because EfficientContentBody reports the file
        // size.
        conn.setRequestProperty("Content-length", String.valueOf(part.getContentLength()));
        Header contentType = part.getContentType();
        conn.setRequestProperty(contentType.getName(), contentType.getValue());

        // Fixed-length streaming sends the body without buffering it, so the number of bytes
        // written must equal this length.
        conn.setFixedLengthStreamingMode((int) part.getContentLength());

        // Configure connection, URL and set timeouts
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setReadTimeout(30000);
        // Get an output stream object to write the file to

        conn.connect();

        try {
            // The output stream is closed in finally even if writing fails.
            part.writeTo(conn.getOutputStream());
            conn.getOutputStream().flush();
        } finally {
            conn.getOutputStream().close();
        }

        // Waits until the response status is available.
        int statusCode = conn.getResponseCode();

        final HashMap<String, String> headers = new HashMap<String, String>();
        // Values for repeated headers are joined with commas; HttpURLConnection reports the status
        // line under a null key, which HashMap accepts.
        for(Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            headers.put(field.getKey(), TextUtils.join(",", field.getValue()));
        }

        String response = null;

        // For statuses of 400 and above, the body is only logged here; if it cannot be read, a
        // MosaicWebError with an empty body and the collected headers is thrown.
        if(statusCode >= 400) {
            MosaicLog.w(IMAGE_UPLOAD, "Something isn't correct");
            try {
                MosaicLog.w(IMAGE_UPLOAD, String.valueOf(conn.getContent()));
            } catch(IOException e) {
                MosaicLog.e(IMAGE_UPLOAD, "Not able to read content of request resulting in " +
                        statusCode, e);
                NetworkResponse networkResponse = new NetworkResponse(conn.getResponseCode(),
                        new byte[0], headers, false);

                throw new MosaicWebError(networkResponse, e.getMessage());
            }
        }

        // No content handler gives a JSON body as a String, so the body is read from the stream as
        // UTF-8. An empty body stays null.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is read in 2 KB chunks.
        byte[] chunk = new byte[2048];
        for (int read; (read = conn.getInputStream().read(chunk)) != -1; ) {
            body.write(chunk, 0, read);
        }
        response = body.size() > 0 ? body.toString("UTF-8") : null;
        JSONObject result;
        try {
            if(response != null) {
                result = new JSONObject(response);
            } else {
                // An empty body becomes an empty JSON object, not an error.
                result = new JSONObject();
            }
        } catch(JSONException je) {
            MosaicLog.e(IMAGE_UPLOAD,
                    String.format("Issue uploading image, server responded with error, %s", response),
                    je);

            throw new ParseError(je);
        } finally {
            // The input stream is closed whether or not parsing succeeded.
            conn.getInputStream().close();
        }

        // Any status other than 200, including other 2xx codes, is turned into MosaicWebError,
        // carrying the raw body bytes and an empty header map.
        if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            NetworkResponse networkResponse = new NetworkResponse(conn.getResponseCode(),
                    response != null ? response.getBytes() : new byte[0],
                    Collections.<String, String>emptyMap(), false);

            throw new MosaicWebError(networkResponse, conn.getResponseMessage());
        }

        // The exact header name written here is the key looked up in the collected headers.
        if(headers.containsKey("X-Crsf-Token")) {
            httpStack.updateCsrfToken(headers.get("X-Crsf-Token"));
        }

        return result;
    }

    /**
     * Streams the file from disk in chunks instead of loading it into memory, and its length is
     * taken from File.length so the request size is known beforehand.
     */
    public static class EfficientContentBody implements ContentBody {
        private final File mFile;

        public EfficientContentBody(File file) {
            this.mFile = file;
        }

        @Override
        public String getCharset() {
            return null;
        }

        @Override
        public long getContentLength() {
            return mFile.length();
        }

        @Override
        public String getMediaType() {
            return "image";
        }

        @Override
        public String getMimeType() {
            return String.format("%s/%s", getMediaType(), getSubType());
        }

        @Override
        public String getSubType() {
            // The suffix test is case-sensitive, so "x.png" gives png, but "x.PNG" or any other
            // name gives jpeg.
            return mFile.getAbsolutePath().endsWith("png") ? "png" : "jpeg";

        }

        @Override
        public String getTransferEncoding() {
            return "binary";
        }

        @Override
        public String getFilename() {
            // Gives "image.png" or "image.jpeg" to match the subtype.
            return String.format("image.%s", getSubType());
        }

        @Override
        public void writeTo(OutputStream ostream) throws IOException {
            // Each 2 KB chunk is flushed as it is written, and the file is closed in finally.
            byte[] buffer = new byte[2048];
            FileInputStream istream = new FileInputStream(mFile);
            try {
                int i = istream.read(buffer);
                while(i != -1) {
                    ostream.write(buffer, 0, i);
                    ostream.flush();
                    i = istream.read(buffer);
                }
                ostream.flush();
            } finally {
                istream.close();
            }

        }
    }
}
