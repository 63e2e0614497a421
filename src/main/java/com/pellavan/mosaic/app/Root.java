/*
 * Entry activity that works out where to send the user, starts that screen and usually finishes.
 * onCreate sorts the launch intent into a Runnable: image or text shares, notification actions,
 * and deep-link URIs matched by MATCHER each get their own. That Runnable is handed to
 * handleBranch only once Leanplum reports its start response. Shares feed PhotoImporter through a
 * loader, and its result comes back as a broadcast handled by mImporterBroadcastReceiver. Reauth
 * links fetch all user data, and onComplete rebuilds local tables and albums on a background
 * thread, then starts the preview download service.
 */
package com.pellavan.mosaic.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.leanplum.Leanplum;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.Project;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.GetAllUserData;
import com.pellavan.mosaic.app.reqs.GetProjectInfoRequest;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.books.ActivityImportLanding;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.books.PhotoImporter;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.preview.PreviewAlbum;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing both observers lets startWithReauthUrl pass this activity straight to the
 * GetAllUserData request, so the result arrives in onComplete or onFailure.
 */
public class Root extends MosaicActivity
        implements
            MosaicBaseRequest.SuccessObserver<GetAllUserData.AllUserData>,
            MosaicBaseRequest.FailureObserver<GetAllUserData.AllUserData> {

    /**
     * Any URI that matches none of the patterns gets NO_MATCH and falls to the default branch in
     * onCreate, which opens the book list.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int RESET_EMAIL = 1;
    private static final int RECENT_PROJECT = 2;
    private static final int COUPON = 3;
    static {
        // Deep links for the app's own scheme, every server environment and the public site.
        MATCHER.addURI("email_reset", "*/*", RESET_EMAIL);
        // A null path matches the bare host only, with nothing after it.
        MATCHER.addURI("recent_project", null, RECENT_PROJECT);
        // The single wildcard segment is the coupon code that saveCouponCode stores.
        MATCHER.addURI("coupon", "*", COUPON);

        // Each environment's host is registered so links from any server match; the web form adds
        // an r/ or rc/ prefix, so a reset link has four segments: r, email_reset, device id,
        // token.
        for (Environment e: Environment.values()) {
            MATCHER.addURI(
                e.getUri(false).getAuthority(),
                "r/email_reset/*/*",
                RESET_EMAIL
            );
            MATCHER.addURI(
                    e.getUri(false).getAuthority(),
                    "r/recent_project",
                    RECENT_PROJECT
            );
            MATCHER.addURI(
                    e.getUri(false).getAuthority(),
                    "rc/coupon/*",
                    COUPON
            );
        }
        // The same three web patterns on a fixed public host, matched whatever environment is
        // current.
        MATCHER.addURI("photobook.example", "r/email_reset/*/*", RESET_EMAIL);
        MATCHER.addURI("photobook.example", "r/recent_project", RECENT_PROJECT);
        MATCHER.addURI("photobook.example", "rc/coupon/*", COUPON);
    }

    /**
     * Loader callbacks set up by the handleSend methods and started with restartLoader under
     * R.id.album.
     */
    private PhotoImporter mPhotoImporter;
    /**
     * Set when onComplete starts the download service; kept across recreation by
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private boolean mRunningDownloadService;


    /**
     * Handles the importer's completion and failure broadcasts. It is registered in onStart and
     * unregistered in onStop, so a result sent while stopped is picked up only if it was sticky.
     */
    private final BroadcastReceiver mImporterBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pellavan.mosaic.CreateMosaic.loadComplete")) {
                removeFullScreenLoading();

                // Destroying the loader keeps the finished import from reporting to this activity
                // again.
                getSupportLoaderManager().destroyLoader(R.id.album);
                MosaicApplication app = MosaicApplication.get(getApplicationContext());
                // photos is the application's shared list and is changed in place. URIs are
                // appended only while it holds fewer than 20, so with 18 already there and 5 URIs
                // received, 2 are added and 3 dropped.
                ArrayList<Photo> photos = app.getPhotos();
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra("com.pellavan.mosaic.CreateMosaic.loadCompleteUris");
                if (uris != null) {
                    for (Uri uri : uris) {
                        if (photos.size() < 20) {
                            photos.add(new Photo(uri));
                        }
                    }
                }

                // The check counts photos already in the shared list as well as new ones. With
                // none, the loading overlay is gone but the activity stays open. Partner extras
                // come from the launching intent, not the broadcast.
                if (photos.size() > 0) {
                    Intent landingIntent = new Intent(Root.this, ActivityImportLanding.class);
                    landingIntent.putExtra("com.pellavan.mosaic.partner.PartnerName", getIntent().getStringExtra("com.pellavan.mosaic.partner.PartnerName"));
                    landingIntent.putExtra("com.pellavan.mosaic.partner.PartnerId", getIntent().getStringExtra("com.pellavan.mosaic.partner.PartnerId"));
                    startActivity(landingIntent);
                    finish();
                }
            } else if (intent.getAction().equals("com.pellavan.mosaic.CreateMosaic.loadFailed")) {
                // On failure the activity shows an error and stays open.
                showErrorMessage(R.string.generic_error_title, R.string.import_error);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhotoImporter = new PhotoImporter(getApplicationContext());

        // Holds the deferred launch action. Every branch below must assign it, and it is final so
        // the Leanplum callback can capture it.
        final Runnable start;

        Intent intent = getIntent();
        String action = intent.getAction();
        // Share actions are checked first, so a SEND intent never goes through MATCHER even if it
        // carries data.
        if (action != null && (action.equals(Intent.ACTION_SEND)
                || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
            Log.i("Root", "launch with action " + action);
            // Received an intent, start the import process no matter what
            final String partnerName = intent.getStringExtra("com.pellavan.mosaic.partner.PartnerName");
            start = new Runnable() {
                @Override
                public void run() {
                    // A partner name extra changes which launch event is tracked; the import
                    // itself runs the same either way.
                    if (partnerName != null) {
                        getTracker().track(Root.this, "Partner Launch", "partner", partnerName);
                    } else {
                        getTracker().track(Root.this, "Import Launch");
                    }
                    launchWithImport();
                }
            };
        } else if (action != null && action.equals("NotificationService.abandonedCart")) {
            Log.i("Root", "launch with action " + action);
            start = new Runnable() {
                @Override
                public void run() {
                    getTracker().track(Root.this, "Notifications Launch Abandoned Cart");
                    // true limits the choice to a previewable album; the deep-link path passes
                    // false.
                    startWithRecentProject(true);
                } };
        } else if (action != null && action.equals("NotificationService.newUser")) {
            Log.i("Root", "launch with action " + action);
            start = new Runnable() {
                @Override
                public void run() {
                    getTracker().track(Root.this, "Notifications Launch New User");
                    launchListOfBooksActivity();
                }
            };
        } else if (action != null && action.equals("NotificationService.existingUser")) {
            Log.i("Root", "launch with action " + action);
            start = new Runnable() {
                @Override
                public void run() {
                    getTracker().track(Root.this, "Notifications Launch Existing User");
                    launchListOfBooksActivity();
                }
            };
        } else {

            // If there is no data, the incoming URI will be made empty on purpose...
            Uri data = getIntent().getData();
            // Substituting an empty URI keeps MATCHER.match from being handed null.
            if (data == null) {
                data = Uri.parse("");
            }
            int type = MATCHER.match(data);
            // The coupon is stored at once, before any Leanplum response. COUPON has no case in
            // the switch, so it then opens the book list.
            if (type == COUPON) {
                saveCouponCode(data);
            }
            switch (type) {

                case RESET_EMAIL:
                    start = new Runnable() {
                        @Override
                        public void run() {
                            startWithReauthUrl();
                        }
                    };
                    break;

                case RECENT_PROJECT:
                    start = new Runnable() {
                        @Override
                        public void run() {
                            startWithRecentProject(false);
                        }
                    };
                    break;

                default:
                    start = new Runnable() {
                        @Override
                        public void run() {
                            launchListOfBooksActivity();
                        }
                    };
                    break;
            }
        }

        // Begin the code needed to respond to Leanplum callbacks.
        final Root root = this;
        // Whether success is true or false, the chosen start action goes to handleBranch along
        // with the original intent data.
        Leanplum.addStartResponseHandler(new StartCallback() {
            @Override
            public void onResponse(boolean success) {
                // Removing the handler inside its own callback makes the launch run at most once
                // even if another start response arrives.
                Leanplum.removeStartResponseHandler(this);

                handleBranch(root, root.getIntent().getData(), start);

            }
        });
        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override public void variablesChanged() {
                MosaicLocale.getLanguage().equals("en");
            }
        });

        // Tracking starts after both Leanplum handlers are registered.
        getTracker().startSession(this);
    }

    @Override
    protected void onDestroy() {
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.closeSession();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flag saved by onSaveInstanceState comes back under the same key.
        mRunningDownloadService = savedInstanceState.getBoolean("runningDownloadService");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("runningDownloadService", mRunningDownloadService);
    }

    /**
     * Stores the last path segment under currCouponCode. A matched URI always has at least one
     * segment, so rc/coupon/SAVE10 stores SAVE10.
     */
    private void saveCouponCode(final Uri data) {
        List<String> segments = data.getPathSegments();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString("currCouponCode", segments.get(segments.size() - 1)).apply();
    }

    /**
     * Finishing keeps this routing activity out of the back stack.
     */
    private void launchListOfBooksActivity() {
        final Intent intent = new Intent(this, ListOfBooks.class);
        startActivity(intent);
        finish();
    }

    /**
     * A new album is created before the MIME type is checked. A SEND with a type such as
     * application/pdf, or with no type, starts no loader and leaves the activity open.
     */
    private void launchWithImport() {
        createNewAlbum();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            } else if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle a single shared link
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }
    }

    /**
     * Checks the link shape before reading segments: the frost scheme needs 2 segments, the
     * current server host needs 4. For r/email_reset/DEV/TOK, deviceId is DEV and token is TOK;
     * any other shape finishes without a request.
     */
    private void startWithReauthUrl() {
        final Uri data = getIntent().getData();
        List<String> segments = data.getPathSegments();
        String authority = data.getAuthority();
        Uri uri = getMosaicApplication().getEnvironment().getUri(false);
        String serverAuthority = uri.getAuthority();

        if ((TextUtils.equals("frost", data.getScheme()) && segments.size() != 2) ||
                (TextUtils.equals(authority, serverAuthority) && segments.size() != 4)) {
            MosaicLog.w("Reauth", "Looks like the url has way more data than we would be expected, bailing.");
            finish();
            return;
        }

        String deviceId = segments.get(segments.size() - 2);
        // A link made for another installation's device id ends here, so no request is sent.
        if (!deviceId.equals(MosaicApplication.get(this).getAppIdentity().getDeviceId())) {
            MosaicLog.w("Reauth", "Looks like this url is meant for a different device or different installation of the app");
            finish();
            return;
        }

        String token = segments.get(segments.size() - 1);

        GetAllUserData request = new GetAllUserData(deviceId, token);
        request.send(this).notifyWhenComplete(this).notifyWhenFails(this);

        // The loading overlay stays up until onComplete replaces its text or onFailure removes it.
        showFullScreenLoading(R.string.reauth_starting);
    }

    /**
     * Opens the most recent complete album in preview, or falls back to the book list when there
     * is none. It makes that album current and clears the photos. For a previously ordered album
     * it passes the receipts whose project id matches.
     */
    private void startWithRecentProject(boolean onlyIfPreviewable) {

        Album lastAlbum = getMosaicApplication().getBookMaker().getMostRecentCompleteAlbum(onlyIfPreviewable);

        if (lastAlbum == null) {
            launchListOfBooksActivity();
            return;
        }

        getMosaicApplication().setAlbum(lastAlbum);
        getMosaicApplication().setPhotos(null);
        ArrayList<OrderReceipt> saveReceipts = new ArrayList<>();
        if (lastAlbum.getStatus() == Album.Status.PREVIOUSLY_ORDERED) {
            List<OrderReceipt> receipts = getMosaicApplication().getMetaData().getAllOrderReceipts();
            for(OrderReceipt receipt : receipts) {
                if (lastAlbum.getMosaicId() == receipt.getMosaicProjectId()) {
                    saveReceipts.add(receipt);
                }
            }
        }

        Intent previewIntent = new Intent(this, PreviewAlbum.class);
        previewIntent.putParcelableArrayListExtra("orders", saveReceipts);

        // ListOfBooks is placed under PreviewAlbum, so Back from the preview lands on the list.
        TaskStackBuilder builder = TaskStackBuilder.create(Root.this);
        builder.addNextIntent(new Intent(this, ListOfBooks.class));
        builder.addNextIntent(previewIntent);
        builder.startActivities();
        finish();
    }

    @Override
    public void onComplete(final GetAllUserData.AllUserData value) {
        showFullScreenLoading(R.string.reauth_processing_account_info);
        final MosaicApplication app = MosaicApplication.get(this);
        app.updateMosaicAccount(value.user);

        new AsyncTask<Context, Pair<Integer, Integer>, Context>() {
            @Override
            protected Context doInBackground(Context... params) {
                MosaicApplication app = MosaicApplication.get(params[0]);

                // Tables are cleared before the writes so nothing from an earlier account is left
                // alongside the new data.
                app.getMetaData().clearTables();

                // Write data and create empty objects for the albums that are present.
                app.getMetaData().writeAddresses(value.addresses);
                app.getMetaData().writeCreditCards(value.cards);
                app.getMetaData().writeOrders(value.orders);

                // total counts only albums created from server projects. An album that already
                // exists only has its last-updated time moved forward to the order time when that
                // time is unset or earlier, and is not counted.
                int total = 0;
                for (OrderReceipt receipt : value.orders) {
                    Album album = app.getBookMaker().getAlbumByMosaicId(receipt.getMosaicProjectId());
                    if (album != null) {
                        if (album.getLastUpdated() == null || album.getLastUpdated().before(receipt.getOrderedAt())) {
                            album.setLastUpdated(receipt.getOrderedAt());
                            app.getBookMaker().sync(app, album);
                        }
                        continue;
                    }
                    try {
                        // Each missing album costs a blocking project request. Any exception for
                        // one order is logged, that order is skipped and the loop moves on.
                        Project project = new GetProjectInfoRequest(receipt.getMosaicProjectId()).sendNow(app).get(0);
                        album = app.getBookMaker().createAlbum(app);
                        album.setCoverPageOrder(project.getBookPatternOrderUuids().toArray(new MosaicUUID[project.getBookPatternOrderUuids().size()]));
                        album.setPageColor(project.getColor());
                        album.setOriginalOrderId(receipt.getOrderId());
                        album.setLastUpdated(receipt.getOrderedAt());
                        album.setMosaicId(project.getId());
                        album.setStatus(Album.Status.PREVIOUSLY_ORDERED);
                        // The large cover image is preferred; the regular cover URL is used only
                        // when there is no large one.
                        if (project.getLargeCoverImageUrl() != null) {
                            album.setPath(Uri.parse(project.getLargeCoverImageUrl()));
                        } else {
                            album.setPath(Uri.parse(project.getCoverImageUrl()));
                        }

                        // The album is synced before its photos are added.
                        app.getBookMaker().sync(app, album);

                        // Handle setting up the photos
                        ArrayList<Photo> photos = new ArrayList<>();
                        for (MosaicUUID photoUUID : project.getBookPageOrderUuids()) {
                            // Each page UUID becomes a preview URI with the query removed, for
                            // example projects/42/photos/<uuid>/preview.json.
                            Uri uri = app.getUriBuilder().encodedPath(String.format("projects/%d/photos/%s/preview.json", project.getId(), photoUUID)).clearQuery().build();
                            Photo photo = new Photo(uri);
                            photo.setMosaicUUID(photoUUID);
                            photo.setStatus(Photo.Status.SAVED);
                            photos.add(photo);
                        }
                        app.getBookMaker().addPhotos(album, photos);
                        total++;
                    } catch (Exception e) {
                        Log.i("Root", "exception " + e.getMessage());
                    }
                }


                final int totol = total;
                // doInBackground runs off the main thread, so the overlay text update is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showFullScreenLoading(getString(R.string.reauth_progress_albums, 1, totol));
                    }
                });


                // Now start the service to download previews for the albums.
                mRunningDownloadService = true;
                // The download service starts from the background task; the activity stays open
                // showing the overlay.
                Intent intent = new Intent(app, AlbumPhotoDownloadService.class);
                startService(intent);

                return app;
            }
        }.execute(this);
    }

    @Override
    public void onFailure(MosaicBaseRequest<GetAllUserData.AllUserData> originatingRequest, Throwable throwable) {
        removeFullScreenLoading();
        MosaicLog.e("Root", "Looks like there was a problem with reauth", throwable);
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        getTracker().track(this, "Loaded App");
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pellavan.mosaic.CreateMosaic.loadComplete");
        filter.addAction("com.pellavan.mosaic.CreateMosaic.loadFailed");
        // If a matching sticky broadcast already exists, it is handled straight away as though
        // just received.
        Intent sticky = registerReceiver(mImporterBroadcastReceiver, filter);
        if (sticky != null) {
            mImporterBroadcastReceiver.onReceive(this, sticky);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mImporterBroadcastReceiver);
    }

    /**
     * Wraps the single streamed URI in a list for the importer. With no EXTRA_STREAM, no loader
     * starts and no overlay is shown.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            List<Uri> list = new ArrayList<>();
            list.add(imageUri);
            mPhotoImporter.setUris(list);
            mPhotoImporter.setPartner(intent.getStringExtra("com.pellavan.mosaic.partner.PartnerName"), intent.getStringExtra("com.pellavan.mosaic.partner.PartnerId"));
            showFullScreenLoading(R.string.importing);
            getSupportLoaderManager().restartLoader(R.id.album, null, mPhotoImporter);
        }
    }

    /**
     * The whole shared text becomes one URI for the importer; a null text starts nothing.
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            // creates a URI object from the URL string
            List<Uri> list = new ArrayList<>();
            list.add(Uri.parse(sharedText));
            mPhotoImporter.setUris(list);
            mPhotoImporter.setPartner(intent.getStringExtra("com.pellavan.mosaic.partner.PartnerName"), intent.getStringExtra("com.pellavan.mosaic.partner.PartnerId"));
            showFullScreenLoading(R.string.importing);
            getSupportLoaderManager().restartLoader(R.id.album, null, mPhotoImporter);
        }
    }

    /**
     * The streamed URIs are copied into a new list before being handed to the importer.
     */
    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            List<Uri> list = new ArrayList<>();
            for (Uri uri : imageUris) {
                list.add(uri);
            }
            mPhotoImporter.setUris(list);
            mPhotoImporter.setPartner(intent.getStringExtra("com.pellavan.mosaic.partner.PartnerName"), intent.getStringExtra("com.pellavan.mosaic.partner.PartnerId"));
            showFullScreenLoading(R.string.importing);
            getSupportLoaderManager().restartLoader(R.id.album, null, mPhotoImporter);
        }
    }

    /**
     * Hands the original deep-link data and the chosen start action to BranchAsyncTask, which runs
     * with the given context.
     */
    private void handleBranch(
        final Context context,
        final Uri data,
        final Runnable start
    ) {
        new BranchAsyncTask(data, start).execute(context);
    }
}
