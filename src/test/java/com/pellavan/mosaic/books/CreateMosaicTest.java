/*
 * Walks one book from photo picking to preview on a device whose MediaStore is DeviceMediaStore,
 * registered fresh before each test. The test writes 21 camera JPEGs with descending modification
 * times, plus a GIF and a screenshot PNG, and indexes them. It then goes from the book list to
 * CreateMosaic, opens the camera bucket, and taps grid cells and tray rows through tap, which
 * scrolls a row into view and clicks the child at that position. After each step it compares the
 * app's photo list, the stored album and the on-screen counter. settle drains the main looper
 * between taps, so adapter and layout changes land before the next lookup.
 */
package com.pellavan.mosaic.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.preview.PreviewAlbum;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A book from the device's photos: welcome screen, buckets, grid, tray, counter, preview. */
@RunWith(RobolectricTestRunner.class)
public class CreateMosaicTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Before
    public void setUp() throws Exception {
        // Each register call builds a new provider with an empty images table, so rows written by
        // one test do not reach the next.
        DeviceMediaStore.register();
    }

    @Test
    public void photosFromDeviceBucketsFillTheAlbumAndOpenThePreview() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        File dcim = new File(app.getFilesDir(), "DCIM");
        List<Uri> camera = new ArrayList<Uri>();
        for (int i = 1; i <= 21; i++) {
            File file = DeviceMediaStore.write(new File(dcim, "Camera"), String.format("IMG %02d.jpg", i));
            // Newest first in the grid: IMG 01 is the newest.
            file.setLastModified(1400000000000L - i * 60000L);
            DeviceMediaStore.add(app, file);
            // Builds the URI the app stores for a file: encoding keeps the slashes but escapes the
            // space in names such as IMG 01.jpg.
            camera.add(Uri.parse("file:" + Uri.encode(file.getPath(), "/")));
        }
        // These two files exercise the type filter and a second, smaller bucket.
        DeviceMediaStore.add(app, DeviceMediaStore.write(new File(dcim, "Camera"), "anim.gif"));
        DeviceMediaStore.add(app, DeviceMediaStore.write(new File(dcim, "Screenshots"), "shot.png"));

        ListOfBooks books = Start.launch();
        books.findViewById(R.id.create_album).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateMosaic.class.getName(), started.getComponent().getClassName());
        // The recorded intent is replayed into a real CreateMosaic, so its extras reach the
        // activity.
        ActivityController<CreateMosaic> controller = Robolectric.buildActivity(CreateMosaic.class, started).setup();
        final CreateMosaic create = controller.get();
        // The album is captured now; at the end it must still be the app's album, which shows no
        // new book was made along the way.
        Album album = app.getAlbum();
        settle();

        // One row per bucket, largest first, counting only JPEG and PNG.
        String text = Start.screenText(create);
        assertTrue(text, text.contains("Camera\n21 photos\nScreenshots\n1 photo"));
        // The counter starts at 0 out of 20, the number of photos a book takes.
        assertTrue(text, text.contains("0 of 20 photos"));

        // Below the Facebook and friends rows.
        GridView grid = openBucket(create, 2, 21);
        assertEquals("Camera", create.getTitle().toString());

        // A second tap deselects.
        for (int i : new int[] { 0, 1, 1 }) {
            tap(grid, i);
        }
        assertEquals(camera.subList(0, 1), paths(app.getPhotos()));
        assertFalse(isChecked(grid, 1));
        // Picking 1 and then 2 again makes the selection the three newest photos.
        tap(grid, 1);
        tap(grid, 2);
        ListView tray = (ListView) create.findViewById(R.id.photo_tray).findViewById(android.R.id.list);
        assertEquals(camera.subList(0, 3), paths(app.getPhotos()));
        assertEquals(3, tray.getCount());
        assertTrue(isChecked(grid, 2));
        assertTrue(Start.screenText(create).contains("3 of 20 photos"));

        // The tray's second photo is removed in EditPhotoSelection.
        tap(tray, 1);
        // The tray tap asks for a result; the test takes that request and drives
        // EditPhotoSelection itself.
        ShadowActivity.IntentForResult edit = shadowOf(create).getNextStartedActivityForResult();
        // Pausing and stopping CreateMosaic before the editor starts, and restarting it
        // afterwards, follows the lifecycle of a real return from another activity.
        controller.pause().stop();
        Activity editor = Start.start(new Intent(edit.intent));
        // The editor was handed the second tray photo, camera.get(1).
        assertEquals(camera.get(1), ((Photo) edit.intent.getParcelableExtra(EditPhotoSelection.EXTRA_PHOTO)).getPath());
        clickMenuItem(editor.getWindow().getDecorView(), R.id.remove);
        assertTrue(editor.isFinishing());
        controller.restart();
        // The editor's result code and intent are delivered between restart and resume, as the
        // platform delivers them.
        shadowOf(create).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume();
        settle();
        assertEquals(2, tray.getCount());
        assertFalse(isChecked(grid, 1));
        assertTrue(Start.screenText(create).contains("2 of 20 photos"));
        // The app's in-memory selection and the stored album photos must hold the same photos
        // after the removal; sets are compared, so order is ignored.
        assertEquals(new HashSet<Uri>(paths(app.getPhotos())),
                new HashSet<Uri>(paths(app.getBookMaker().getPhotos(album))));

        // The rest of the bucket: the twentieth opens the preview, a further pick is refused.
        for (int i = 3; i < 21; i++) {
            tap(grid, i);
        }
        // The thumbnails and the cover are made off the main thread before the preview starts.
        Start.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(create).peekNextStartedActivity();
                return started != null && PreviewAlbum.class.getName().equals(started.getComponent().getClassName());
            }
        });
        assertNotNull(app.getBookMaker().refresh(album).getThumb());
        // Photo 1 is refused because the book already has 20, so it stays unchecked.
        tap(grid, 1);
        assertFalse(isChecked(grid, 1));
        // The expected book is all 21 camera photos except index 1, which makes 20.
        List<Uri> chosen = new ArrayList<Uri>(camera);
        chosen.remove(1);
        assertEquals(new HashSet<Uri>(chosen), new HashSet<Uri>(paths(app.getBookMaker().getPhotos(album))));
        assertEquals(20, app.getPhotos().size());
        assertEquals(album.getId(), app.getAlbum().getId());
        assertEquals(13, app.getBookMaker().refresh(album).getCoverPageOrder().length);
    }

    /** Taps the bucket's row in the album list and waits for its photos. */
    static GridView openBucket(CreateMosaic create, int row, final int count) {
        final View chooser = create.findViewById(R.id.photo_chooser);
        tap((ListView) chooser.findViewById(android.R.id.list), row);
        Start.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = Start.find(chooser, GridView.class);
                // The bucket's photos load after the tap, so the wait needs the grid, its adapter
                // and the full count.
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
        settle();
        // The grid is looked up again after settle instead of reusing the instance seen during the
        // wait.
        return Start.find(chooser, GridView.class);
    }

    static boolean isChecked(GridView grid, int position) {
        // Child views exist only for visible rows, so the position is offset by the first visible
        // one; for example, position 5 with first visible 3 is child 2.
        return ((android.widget.Checkable) grid.getChildAt(position - grid.getFirstVisiblePosition())).isChecked();
    }

    private static List<Uri> paths(List<Photo> photos) {
        List<Uri> paths = new ArrayList<Uri>();
        for (Photo photo : photos) {
            paths.add(photo.getPath());
        }
        return paths;
    }

    /** Scrolls the row into view and taps it. */
    static void tap(AbsListView list, int position) {
        // setSelection scrolls the position into view, and settle lays it out so that getChildAt
        // finds it.
        list.setSelection(position);
        settle();
        // The child index is again relative to the first visible row; the position and item id are
        // passed as a real tap would pass them.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    /** Lets layout passes, posted work and broadcasts run. */
    static void settle() {
        Start.idle();
        // Advances the main looper's clock by 100 ms, so work posted with a delay inside that
        // window also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Searches the view tree depth first for a shown action item with this id and clicks the first
     * match. It returns false if no such view is found, for example when the item is only in the
     * overflow menu.
     */
    private static boolean clickMenuItem(View view, int id) {
        if (view instanceof android.support.v7.view.menu.ActionMenuItemView
                && ((android.support.v7.view.menu.ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickMenuItem(((ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
