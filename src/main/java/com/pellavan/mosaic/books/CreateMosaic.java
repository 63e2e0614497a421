/*
 * Runs the photo-picking screen across three containers. In the chooser area, fragments replace
 * one another on the back stack; the other two hold a tray of the selected photos and an overflow
 * counter. Two broadcast receivers, live only between onStart and onStop, drive the screen: one
 * opens photo sources and the other applies selections. The application's photo list is the
 * working copy, and each change is mirrored into the BookMaker album at once. onResumeFragments
 * reconciles the list with the album before redrawing the tray and the counter.
 */
package com.pellavan.mosaic.books;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.Session;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicFragmentUtils;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.preview.PreviewAlbum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Chooses the 20 photos of the current album. The photo sources (device buckets, Facebook albums
 * and friends) take turns in one container, each ACTION_PICK broadcast opening the next one on the
 * back stack. Every PhotoSelectedEvent updates the application's photo list, the album's photos in
 * the BookMaker, the tray and the counter; the twentieth photo opens the preview.
 */
public class CreateMosaic extends MosaicActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * This is both the cap on additions and the count that opens the preview; the overflow counter
     * is given the same number.
     */
    private static final int MAX_PHOTOS = 20;

    /**
     * The activity's own title, restored when no photo source with a bread crumb title is on top.
     */
    private CharSequence mDefaultTitle;

    private final BroadcastReceiver mPickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPhotoSource(intent);
        }
    };

    private final BroadcastReceiver mPhotoSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When parseFrom returns null, the broadcast is ignored.
            Pair<PhotoSelectedEvent, PhotoSelectedEvent.SelectedEventData> event = PhotoSelectedEvent.parseFrom(intent);
            if (event != null) {
                onPhotoSelected(event.first, event.second);
            }
        }
    };

    /**
     * The MIME filter for the images that can go into a book, between prefix and suffix. For
     * example, ("bucket_id=? AND (", ")") gives
     * "bucket_id=? AND (mime_type IN ('image/jpeg', 'image/png'))".
     */
    public static String getResolverQuery(String prefix, String suffix) {
        return String.format("%s%s IN ('image/jpeg', 'image/png')%s", prefix,
                MediaStore.Images.Media.MIME_TYPE, suffix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mosaic);
        // Captured before any source sets a bread crumb title, so it is the title to fall back to.
        mDefaultTitle = getTitle();

        // Removed again in onDestroy; while registered, it keeps the title in step with the source
        // on top.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Fragments are added only on a first start. After recreation the fragment manager has
        // already restored all three fragments and the back stack, so the else branch only works
        // the title out again.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The theme is stored in the args before instantiate, which is when the bundle becomes
            // the fragment's arguments.
            MosaicFragmentUtils.suggestTheme(this, args, ListOfPhotoAlbumsFragment.class);
            Fragment albums = Fragment.instantiate(this, ListOfPhotoAlbumsFragment.class.getName(), args);
            // The tray gets its own copy of the photo list, so changing the tray's list does not
            // change the application's list.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.photo_chooser, albums)
                    .add(R.id.photo_tray, SelectedPhotoTrayFragment.newInstance(this,
                            new ArrayList<Photo>(getPhotos()), getMosaicApplication().getAlbum()))
                    .add(R.id.overflow, OverflowFragment.newInstance(this, MAX_PHOTOS))
                    .commit();
        } else {
            onBackStackChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart, before activity results are delivered, so a removal chosen in
        // EditPhotoSelection is received; a stopped instance further down the task hears nothing.
        registerReceiver(mPickReceiver, new IntentFilter(Intent.ACTION_PICK));
        registerReceiver(mPhotoSelectedReceiver, PhotoSelectedEvent.FILTER);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This must mirror onStart exactly, because unregisterReceiver throws for a receiver that
        // is not registered.
        unregisterReceiver(mPickReceiver);
        unregisterReceiver(mPhotoSelectedReceiver);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The photo list may have changed while away: photos shared into the app are not in the
        // album yet, and MosaicActivity.onResume drops photos whose files were deleted or changed.
        syncAlbumPhotos();
        // The sync runs first, so the album matches the list before the tray and counter are
        // redrawn from that list.
        showPhotos();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login started by the photo sources reports back through this activity.
        Session session = Session.getActiveSession();
        if (session != null) {
            // Every result is handed to the active session, whatever its request code.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Each photo source is pushed with its name as the bread crumb title, so the title follows
        // the source on top.
        FragmentManager manager = getSupportFragmentManager();
        CharSequence title = null;
        if (manager.getBackStackEntryCount() > 0) {
            // The newest entry is last, at count - 1. With an empty stack the title stays null and
            // the default title is used.
            title = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getBreadCrumbTitle();
        }
        setTitle(TextUtils.isEmpty(title) ? mDefaultTitle : title);
    }

    /**
     * Never null: a missing list (for example after the preview cleared it) is read back from the
     * album.
     */
    private ArrayList<Photo> getPhotos() {
        MosaicApplication app = getMosaicApplication();
        if (app.getPhotos() == null) {
            app.setPhotos(app.getBookMaker().getPhotos(app.getAlbum()));
        }
        // This returns the application's list itself, not a copy, so adding to or removing from
        // it, as onPhotoSelected does, changes the shared list.
        return app.getPhotos();
    }

    /**
     * Makes the album's photos in the BookMaker match the application's photo list.
     */
    private void syncAlbumPhotos() {
        MosaicApplication app = getMosaicApplication();
        Album album = app.getAlbum();
        BookMaker bookMaker = app.getBookMaker();
        ArrayList<Photo> photos = getPhotos();
        // There are two passes: stored photos no longer in the list are removed first, then listed
        // photos missing from storage are added. Both passes compare with contains, that is with
        // Photo.equals, against lists read before any change.
        ArrayList<Photo> stored = bookMaker.getPhotos(album);
        for (Photo photo : stored) {
            if (!photos.contains(photo)) {
                bookMaker.removePhoto(album, photo);
            }
        }
        for (Photo photo : photos) {
            if (!stored.contains(photo)) {
                bookMaker.addPhoto(album, photo);
            }
        }
    }

    private void showPhotos() {
        ArrayList<Photo> photos = getPhotos();
        SelectedPhotoTrayFragment tray = (SelectedPhotoTrayFragment) getSupportFragmentManager()
                .findFragmentById(R.id.photo_tray);
        // findFragmentById gives null while no fragment is in that container, so each fragment is
        // checked before use.
        if (tray != null) {
            tray.setPhotos(photos);
        }
        OverflowFragment overflow = (OverflowFragment) getSupportFragmentManager()
                .findFragmentById(R.id.overflow);
        // The counter's text view exists only once its view has been created.
        if (overflow != null && overflow.getView() != null) {
            overflow.setNumberOfPhotos(photos.size());
        }
    }

    private ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Photo photo : getPhotos()) {
            uris.add(photo.getPath());
        }
        return uris;
    }

    /**
     * Opens the photo source that an ACTION_PICK broadcast names: a device bucket's photos, the
     * user's or a friend's Facebook albums, the friends list, or a Facebook album's photos.
     */
    private void showPhotoSource(Intent intent) {
        Fragment fragment;
        CharSequence title;
        // An intent without a source extra counts as a device bucket.
        int source = intent.getIntExtra(PhotoSourceConstants.SOURCE_KEY, PhotoSourceConstants.SOURCE_DEVICE);
        if (source == PhotoSourceConstants.SOURCE_FACEBOOK) {
            int identity = intent.getIntExtra(PhotoSourceConstants.IDENTITY_KEY, PhotoSourceConstants.IDENTITY_USER);
            String albumId = intent.getStringExtra(PhotoSourceConstants.FACEBOOK_ALBUM_ID_KEY);
            String friendId = intent.getStringExtra(PhotoSourceConstants.FACEBOOK_FRIEND_ID_KEY);
            String friendName = intent.getStringExtra(PhotoSourceConstants.FACEBOOK_FRIEND_NAME_KEY);
            // A copy of the current selection, so the chooser starts with those photos marked
            // without sharing the application's list.
            ArrayList<Photo> selected = new ArrayList<Photo>(getPhotos());
            if (albumId != null) {
                // The shared album of a friend has no Facebook id; it is found by the friend's id.
                if (PhotoSourceConstants.FACEBOOK_SHARED_ALBUM_ID_KEY.equals(albumId)) {
                    fragment = FacebookSharedPhotoChooserFragment.newInstance(friendId, selected);
                } else {
                    // Any other album id is a real album of the user, or of the friend named by
                    // identity.
                    fragment = FacebookPhotoChooserFragment.newInstance(identity, albumId, selected);
                }
                title = intent.getStringExtra(PhotoSourceConstants.FACEBOOK_ALBUM_NAME_KEY);
            } else if (intent.getBooleanExtra(PhotoSourceConstants.FACEBOOK_FRIENDS_KEY, false)) {
                fragment = FacebookFriendsFragment.newInstance(
                        intent.getStringExtra(PhotoSourceConstants.FACEBOOK_USER_ID_KEY));
                title = getText(R.string.friends);
            } else if (identity == PhotoSourceConstants.IDENTITY_FRIEND) {
                fragment = ListOfFacebookPhotoAlbumsFragment.newInstance(identity, friendId, friendName);
                title = friendName;
            } else {
                fragment = ListOfFacebookPhotoAlbumsFragment.newInstance(identity,
                        intent.getStringExtra(PhotoSourceConstants.FACEBOOK_USER_ID_KEY), null);
                title = getText(R.string.facebook);
            }
        } else {
            String albumName = intent.getStringExtra(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            // Unlike the Facebook choosers, the device chooser gets the current selection as URIs
            // rather than Photo objects.
            fragment = PhotoChooserFragment.newInstance(this,
                    intent.getStringExtra(MediaStore.Images.Media.BUCKET_ID), albumName,
                    R.id.load_all_photos_in_bucket, getSelectedUris());
            title = albumName;
        }
        // On the back stack, so Back returns to the list the source was picked from.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.photo_chooser, fragment)
                .setBreadCrumbTitle(title)
                .addToBackStack(null)
                .commit();
    }

    private void onPhotoSelected(PhotoSelectedEvent event, PhotoSelectedEvent.SelectedEventData data) {
        MosaicApplication app = getMosaicApplication();
        Album album = app.getAlbum();
        ArrayList<Photo> photos = getPhotos();
        Photo photo = event.mPhoto;
        boolean added = false;
        if (data.mSelected) {
            // An addition is ignored when the photo is already chosen or MAX_PHOTOS are already
            // chosen; added then stays false. For example, with 19 photos a new one is stored,
            // listed and brings the size to 20.
            if (!photos.contains(photo) && photos.size() < MAX_PHOTOS) {
                app.getBookMaker().addPhoto(album, photo);
                photos.add(photo);
                added = true;
            }
        } else {
            // Removal finds the photo by equals, and a photo not in the list is ignored. The
            // BookMaker is told to remove the list's element, not the event's photo.
            int index = photos.indexOf(photo);
            if (index >= 0) {
                app.getBookMaker().removePhoto(album, photos.remove(index));
            }
        }

        // The event type is tracked whether or not the list actually changed.
        if (!TextUtils.isEmpty(data.mEventType)) {
            getTracker().track(this, data.mEventType);
        }

        // A removal made outside the chooser (from the tray) must be shown in the chooser too.
        if (event.mNeedsReset) {
            Fragment chooser = getSupportFragmentManager().findFragmentById(R.id.photo_chooser);
            // Only a chooser that implements PhotoChooser and has a view can take the new
            // selection; album and friend lists are skipped.
            if (chooser instanceof PhotoChooser && chooser.getView() != null) {
                Set<Uri> selection = new HashSet<Uri>(getSelectedUris());
                ((PhotoChooser) chooser).setSelection(selection);
            }
        }

        showPhotos();

        // Only an actual addition that brings the count to exactly MAX_PHOTOS opens the preview,
        // so an ignored tap at 20 does not open it again.
        if (added && photos.size() == MAX_PHOTOS) {
            showPreview(album, photos);
        }
    }

    /**
     * Loads the chosen photos' thumbnails off the main thread, lays out the cover from them,
     * stores the finished album and opens the preview.
     */
    private void showPreview(final Album album, final ArrayList<Photo> photos) {
        final MosaicApplication app = getMosaicApplication();
        // The loading overlay covers the screen until onPostExecute removes it on the main thread.
        showFullScreenLoading();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The steps run in order on one background thread, so every thumbnail has loaded
                // before the cover is shuffled and built from the photos.
                for (Photo photo : photos) {
                    photo.loadThumb(app);
                }
                album.shuffleCover(photos);
                app.getCoverPageBuilder().buildThumb(app, album, photos);
                // The last-updated time is set before sync, so the stored album carries it.
                album.setLastUpdated(new Date());
                app.getBookMaker().sync(app, album);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                removeFullScreenLoading();
                Intent intent = new Intent(CreateMosaic.this, PreviewAlbum.class);
                // Receipts handed to this activity under "orders" are passed on unchanged to the
                // preview.
                ArrayList<OrderReceipt> orders = getIntent().getParcelableArrayListExtra("orders");
                if (orders != null) {
                    intent.putParcelableArrayListExtra("orders", orders);
                }
                startActivity(intent);
            }
        }.execute();
    }
}
