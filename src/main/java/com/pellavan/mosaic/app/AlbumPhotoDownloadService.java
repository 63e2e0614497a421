/*
 * Runs on the IntentService worker thread, one start intent at a time. It first picks the ordered
 * albums that still have photos needing a server preview, so the total is known before any
 * download. Then, album by album, it fetches each such photo's preview in turn and passes the
 * photo to the BookMaker's sync. A progress broadcast follows each album, and receivers match it
 * with FILTER.
 */
package com.pellavan.mosaic.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import com.pellavan.mosaic.app.reqs.DownloadPreviewImage;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.Photo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started after an account restore. Downloads the previews of the restored albums' photos, which
 * are stored on the server only, into the photos' thumbnails, one album at a time. After each
 * album it broadcasts SUCCESS with the number of albums done ("current") of all ("total"); the
 * last broadcast has current == total, also when there was nothing to download.
 */
public class AlbumPhotoDownloadService extends IntentService {
    private static final String TAG = "AlbumPhotoDownloadService";

    public static final String ACTION_SUCCESS = "com.pellavan.mosaic.app.AlbumPhotoDownloadService.SUCCESS";
    public static final String EXTRA_CURRENT = "current";
    public static final String EXTRA_TOTAL = "total";

    public static final IntentFilter FILTER = new IntentFilter(ACTION_SUCCESS);

    public AlbumPhotoDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MosaicApplication app = MosaicApplication.get(this);
        BookMaker bookMaker = app.getBookMaker();

        // The restored albums are the ordered ones whose photos are still only on the server.
        List<Album> albums = new ArrayList<Album>();
        for (Album album : bookMaker.getAlbums()) {
            if (album.getStatus() == Album.Status.PREVIOUSLY_ORDERED
                    && !getMissingPreviews(bookMaker, album).isEmpty()) {
                albums.add(album);
            }
        }

        int total = albums.size();
        int current = 0;
        for (Album album : albums) {
            // Asked again rather than reused from the selection pass, so the list reflects the
            // photos' state at download time.
            for (Photo photo : getMissingPreviews(bookMaker, album)) {
                try {
                    new DownloadPreviewImage(this, photo, app.getHttpStack()).call();
                    // Reached only when the download returned without error. An IOException skips
                    // sync for that photo, and the loop moves on to the next one. Any other
                    // exception ends the handling with no further broadcast.
                    bookMaker.sync(photo);
                } catch (IOException e) {
                    // The photo keeps no thumbnail; the album's cover is then not built from it.
                    MosaicLog.w(TAG, "Could not download " + photo.getPath(), e);
                }
            }
            current++;
            notifyProgress(current, total);
        }

        if (total == 0) {
            // With no albums to restore, the loop sends nothing, so this single (0, 0) broadcast
            // is the one a waiting screen receives.
            notifyProgress(0, 0);
        }
    }

    /**
     * The album's photos that have no thumbnail and are fetched from the server.
     */
    private static List<Photo> getMissingPreviews(BookMaker bookMaker, Album album) {
        List<Photo> missing = new ArrayList<Photo>();
        for (Photo photo : bookMaker.getPhotos(album, true)) {
            String scheme = photo.getPath().getScheme();
            // A photo counts only when its thumbnail is null and its path uses http or https. Any
            // other scheme, such as file:, is never downloaded here.
            if (photo.getThumb() == null && ("http".equals(scheme) || "https".equals(scheme))) {
                missing.add(photo);
            }
        }
        return missing;
    }

    private void notifyProgress(int current, int total) {
        Intent progress = new Intent(ACTION_SUCCESS);
        progress.putExtra(EXTRA_CURRENT, current);
        progress.putExtra(EXTRA_TOTAL, total);
        sendBroadcast(progress);
    }
}
