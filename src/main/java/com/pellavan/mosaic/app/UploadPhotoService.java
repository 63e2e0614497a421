/*
 * Uploads an album's photos from an IntentService worker, one intent per album. onHandleIntent
 * first blocks on mReceiver until a network is up. If the album is DETACHED it then creates the
 * remote project, and sendAll uploads each UNSAVED photo and links each REMOTE one, broadcasting
 * progress after each step. IO, timeout, interruption and plain Volley errors queue the intent
 * again after a pause, while parse errors and MosaicWebError go out as an error broadcast.
 * mReceiver is also the monitor for every wait, and onDestroy both sets mDestroyed and notifies it
 * so a blocked worker can finish.
 */
package com.pellavan.mosaic.app;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.obj.MosaicWebError;
import com.pellavan.mosaic.app.reqs.CreateProjectRequest;
import com.pellavan.mosaic.app.reqs.UploadImageRequest;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.notifications.NotificationService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class UploadPhotoService extends IntentService {
    private static final String TAG = "UploadPhotoService";
    /**
     * Key for the notification data that createIntent stores; onHandleIntent reads it back and
     * passes it to the cart alarm only when the upload succeeds.
     */
    public static final String EXTRA_ABANDONED_CART_NOTIFICATION_DATA = "abandoned_cart_notification_data";
    /**
     * Progress extras hold the photo count and how many are still pending; while waiting for a
     * network both counts are -1 and paused is true.
     */
    public static final String EXTRA_PROGRESS_TOTAL_PARTS = "total_parts";
    public static final String EXTRA_PROGRESS_TOTAL_PENDING_PARTS = "total_pending_parts";
    public static final String EXTRA_PROGRESS_PAUSED = "paused";
    /**
     * Set by onDestroy. The wait for a network and sendAll (before each photo) read it and return
     * early once it is true.
     */
    private boolean mDestroyed;
    /**
     * Static, so every instance in the process shares it; sendAll holds it while it checks
     * mDestroyed and while it sends and updates each photo.
     */
    private static final Object LOCK = new Object();
    /**
     * How long the worker waits after a transient error before it queues the same intent again.
     */
    private static final long RETRY_DELAY_MS = 30000;

    // Wakes up onHandleIntent once the network becomes available again
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A network that is still connecting counts as available.
            boolean networkAvailable = isNetworkAvailable();
            MosaicLog.i(TAG, "networkAvailable=" + networkAvailable);

            synchronized (mReceiver) {
                // Notifies only when a network is up, so a broadcast about a lost connection
                // leaves a waiting worker asleep.
                if (networkAvailable) {
                    mReceiver.notifyAll();
                }
            }
        }
    };

    public UploadPhotoService() {
        super("UploadPhotoService");
    }

    /**
     * The cart notification data is captured when the upload is requested and travels inside the
     * intent to the success step.
     */
    public static Intent createIntent(Context context, Album album) {
        Intent intent = new Intent(context, UploadPhotoService.class);
        IntentUtils.packAlbum(intent, album);
        intent.putExtra(EXTRA_ABANDONED_CART_NOTIFICATION_DATA, MosaicConstants.getAbandonedCartNotificationData());
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Asks the system to deliver the last intent again if the process dies before
        // onHandleIntent returns, so the album is picked up again.
        setIntentRedelivery(true);
        mDestroyed = false;
        // Listens for connectivity changes for as long as the service lives; onDestroy unregisters
        // the receiver.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        unregisterReceiver(mReceiver);
        // Wakes a worker still waiting for a network or a retry, so it ends with the service.
        synchronized (mReceiver) {
            mReceiver.notifyAll();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks the worker until a network exists. The loop rechecks after every wake-up, whether
        // from notifyAll or an interrupt, and ends the intent once the service is destroyed.
        synchronized (mReceiver) {
            while (!isNetworkAvailable()) {
                if (mDestroyed) {
                    return;
                }
                try {
                    // Each pass broadcasts paused progress with -1 counts before sleeping, so
                    // receivers can show that the upload is waiting.
                    notifyProgress(intent, -1, -1, true);
                    mReceiver.wait();
                } catch (InterruptedException e) {
                    // no-op
                }
            }
        }

        // Without an album the intent ends here, before the try, so neither the finally check nor
        // any success or error broadcast runs.
        Album album = IntentUtils.getAlbum(this, intent);
        if (album == null) {
            return;
        }

        MosaicConstants.NotificationData abandonedCartNotificationData = (MosaicConstants.NotificationData) intent
                .getSerializableExtra(EXTRA_ABANDONED_CART_NOTIFICATION_DATA);
        // The list is loaded once; sendAll changes the statuses on these same objects, and the
        // finally block inspects them.
        List<Photo> photos = MosaicApplication.get(this).getBookMaker()
                .getPhotos(album);
        try {
            // A DETACHED album has no remote project yet, so one is created before any photo is
            // sent to it.
            if (album.getStatus() == Album.Status.DETACHED) {
                attachAlbum(album);
            }
            sendAll(intent, album, photos);
        } catch (IOException e) {
            onTransientError(intent, e);
        } catch (ParseError e) {
            onUnRecoverableError(intent, e);
        } catch (MosaicWebError e) {
            onUnRecoverableError(intent, e);
        } catch (InterruptedException e) {
            onTransientError(intent, e);
        } catch (TimeoutException e) {
            onTransientError(intent, e);
        } catch (VolleyError e) {
            onTransientError(intent, e);
        } finally {
            // Checking if current album is in sync, if in-sync fire sync complete broadcast
            boolean success = true;
            // Runs after success and after any caught error. The album counts as synced when no
            // photo is left UNSAVED or REMOTE, so an empty list also succeeds, while a run that
            // onDestroy stopped before the last pending photo does not.
            for (Photo photo: photos) {
                if(photo.getStatus() == Photo.Status.UNSAVED || photo.getStatus() == Photo.Status.REMOTE) {
                    success  = false;
                }
            }

            if(success) {
                album.setLastUpdated(new Date());

                // If the app's current album is this same album, that in-memory object gets the
                // timestamp and is synced instead, so the two copies agree.
                Album currentAlbum = MosaicApplication.get(this).getAlbum();
                if(currentAlbum != null && currentAlbum.getId() == album.getId()) {
                    currentAlbum.setLastUpdated(new Date());
                    MosaicApplication.get(this).getBookMaker().sync(this, currentAlbum);
                } else {
                    MosaicApplication.get(this).getBookMaker().sync(this, album);
                }

                onSuccess(intent, abandonedCartNotificationData);
            }
        }
    }

    /**
     * After a pause of RETRY_DELAY_MS (cut short by a network coming back or by onDestroy), starting
     * again queues the same intent anew behind the albums already queued. The retry waits for a
     * network before sending.
     */
    private void onTransientError(Intent intent, Throwable t) {
        MosaicLog.i(TAG, "Transient error while uploading Photos, %s", t);
        synchronized (mReceiver) {
            try {
                mReceiver.wait(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // no-op
            }
        }
        startService(intent);
    }

    private void onUnRecoverableError(Intent source, Throwable t) {
        MosaicLog.i(TAG, "UnRecoverable error while uploading Photos, %s", t);
        Intent local = new Intent("com.pellavan.mosaic.action.SERVICE_ERROR");
        local.setPackage(getPackageName());
        local.putExtra("com.pellavan.mosaic.extra.source", source);
        // A plain VolleyError such as a ParseError is wrapped in a MosaicWebError that carries its
        // network response and message; a MosaicWebError or a non-Volley throwable goes into the
        // issue extra unchanged.
        if (t instanceof VolleyError && !(t instanceof MosaicWebError)) {
            VolleyError vErr = (VolleyError) t;
            t = new MosaicWebError(vErr.networkResponse, t.getMessage());
        }
        local.putExtra("com.pellavan.mosaic.extra.issue", t);
        sendBroadcast(local);
    }

    private void onSuccess(Intent source, MosaicConstants.NotificationData abandonedCartNotificationData) {
        MosaicLog.i(TAG, "Success while uploading Photos");
        ServiceUtils.fireSuccess(this, source);
        // The alarm uses the notification data captured when the intent was created.
        NotificationService.setCartAlarm(this, abandonedCartNotificationData);
    }

    private void sendAll(Intent source, Album album, List<Photo> photos)
            throws MosaicWebError, IOException, ParseError {
        MosaicApplication app = MosaicApplication.get(this);
        BookMaker bookMaker = app.getBookMaker();
        // Starts from the full count and subtracts photos already SAVED or LINKED: with 5 photos,
        // 2 SAVED and 1 LINKED, the first broadcast reports 2 pending of 5.
        int totalPendingPhotos = photos.size();
        for (Photo photo : photos) {
            if (photo.getStatus() == Photo.Status.SAVED || photo.getStatus() == Photo.Status.LINKED) {
                totalPendingPhotos--;
            }
        }
        notifyProgress(source, totalPendingPhotos, photos.size(), false);

        for (Photo photo : photos) {
            // Checking mDestroyed under the lock before each photo lets a destroyed service stop
            // between requests rather than in the middle of one.
            synchronized (LOCK) {
                if (mDestroyed) {
                    return;
                }

                // A REMOTE photo is linked to the project and an UNSAVED one is uploaded; any
                // other status is skipped with no progress update.
                if (photo.getStatus() == Photo.Status.REMOTE) {
                    MosaicLog.i("UploadPhotoService", "Linking remote %s to project %s", photo.getPath(), album.getMosaicId());
                    app.getTracker().startTiming(this,
                            Tracker.TimingType.REMOTE_RESOURCE_LOADING, R.id.request_type_link_image);
                    new UploadImageRequest(album, photo).post(app.getUriBuilder().build(), app.getHttpStack());
                    app.getTracker().stopTiming(this, Tracker.TimingType.REMOTE_RESOURCE_LOADING, R.id.request_type_link_image);
                    // Status and sync change only after post returns; if post throws, the photo
                    // keeps its old status and the next attempt sends it again.
                    photo.setStatus(Photo.Status.LINKED);
                    bookMaker.sync(photo);
                    totalPendingPhotos--;
                    notifyProgress(source, totalPendingPhotos, photos.size(), false);
                } else if (photo.getStatus() == Photo.Status.UNSAVED) {
                    MosaicLog.i("UploadPhotoService", "Uploading %s to project %s", photo.getPath(), album.getMosaicId());
                    app.getTracker().startTiming(this,
                            Tracker.TimingType.REMOTE_RESOURCE_LOADING, R.id.request_type_upload_image);
                    new UploadImageRequest(album, photo).post(app.getUriBuilder().build(), app.getHttpStack());
                    app.getTracker().stopTiming(this, Tracker.TimingType.REMOTE_RESOURCE_LOADING, R.id.request_type_upload_image);
                    photo.setStatus(Photo.Status.SAVED);
                    bookMaker.sync(photo);
                    totalPendingPhotos--;
                    notifyProgress(source, totalPendingPhotos, photos.size(), false);
                }
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network means there is no connection at all; a network that is still
        // connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Goes out through sendBroadcast rather than the local broadcast manager, to this app's package
     * only. The source intent is attached so receivers can tell which upload it is.
     */
    private void notifyProgress(Intent source, int totalPendingParts, int totalParts, boolean paused) {
        Intent progress = new Intent("com.pellavan.mosaic.action.SERVICE_PROGRESS");
        progress.setPackage(getPackageName());
        progress.putExtra("com.pellavan.mosaic.extra.source", source);
        progress.putExtra(EXTRA_PROGRESS_TOTAL_PARTS, totalParts);
        progress.putExtra(EXTRA_PROGRESS_TOTAL_PENDING_PARTS, totalPendingParts);
        progress.putExtra(EXTRA_PROGRESS_PAUSED, paused);
        sendBroadcast(progress);
    }

    private Album attachAlbum(Album album) throws InterruptedException, TimeoutException, VolleyError {
        // Blocks until the create-project request answers, then uses its first result.
        AllInOneResponse response = new CreateProjectRequest().sendNow(this).get(0);

        MosaicApplication app = MosaicApplication.get(this);
        // Besides the project, the combined response refreshes app-wide price info, delivery
        // estimates, supported countries and the account.
        app.setCurrentPriceInfo(response.mPriceInfo);
        app.setEstimatedDelivery(response.mIntlEstimatedDeliveryAt);
        app.setSupportedCountries(response.mSupportedCountries);
        app.updateMosaicAccount(response.mUser);

        album.setMosaicId(response.mProject.getId());
        // Giving the album its remote id and the UNFINISHED status moves it out of the DETACHED
        // state that triggered this call.
        album.setStatus(Album.Status.UNFINISHED);
        album.setLastUpdated(new Date());

        Album currentAlbum = MosaicApplication.get(this).getAlbum();
        if(currentAlbum != null && currentAlbum.getId() == album.getId()) {
            // Also update the in-memory album
            currentAlbum.setMosaicId(response.mProject.getId());
            currentAlbum.setStatus(Album.Status.UNFINISHED);
            currentAlbum.setLastUpdated(new Date());

            app.getBookMaker().sync(this, currentAlbum);
        } else {
            app.getBookMaker().sync(this, album);
        }

        // This notice goes out in-process through LocalBroadcastManager, unlike the progress and
        // error broadcasts.
        if (response.versionUpdateDetails != null) {
            Intent versionUdpate = new Intent("com.pellavan.mosaic.broadcast.VersionUpdate");
            versionUdpate.putExtra("details", response.versionUpdateDetails);
            LocalBroadcastManager.getInstance(this).sendBroadcast(versionUdpate);
        }
        return album;
    }
}
