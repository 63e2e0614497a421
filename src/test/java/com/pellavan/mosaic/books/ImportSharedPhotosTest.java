/*
 * Shares images into the app with an ACTION_SEND_MULTIPLE intent aimed at Root, carrying partner
 * extras, then follows the app to ActivityImportLanding and checks what was copied. Sources are a
 * content Uri backed by a registered stream, plain file Uris, and a MediaStore row whose DATA is a
 * URL on a local HTTP server. Copies are expected under the app's folder in public DCIM, named
 * after the partner. The landing screen counts the imported photos out of 20, and any failure
 * shows the import_error dialog. setUp registers the device media store and marks external storage
 * mounted before each test.
 */
package com.pellavan.mosaic.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.Root;
import com.pellavan.mosaic.database.Photo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Photos shared into the app become a new album's photos, through the landing screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaStore.Scanner.class)
public class ImportSharedPhotosTest {
    /**
     * Extra keys naming the partner and its id; the name goes into the import folder's name and
     * the landing text, and the id is stored on each photo.
     */
    private static final String PARTNER_NAME = "com.pellavan.mosaic.partner.PartnerName";
    private static final String PARTNER_ID = "com.pellavan.mosaic.partner.PartnerId";

    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Before
    public void setUp() throws Exception {
        DeviceMediaStore.register();
        // The copies go under public DCIM, so external storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void sharedImagesLandAsTheAlbumsPhotos() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        File gallery = new File(app.getCacheDir(), "Gallery");
        // Three sources: beach.jpg through a content Uri, dune.png through a file Uri, and a third
        // Uri naming a file that is never written.
        final File beach = DeviceMediaStore.write(gallery, "beach.jpg");
        Uri content = DeviceMediaStore.add(app, beach);
        // The gallery's provider hands out the photo's bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(beach);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        Uri file = Uri.fromFile(DeviceMediaStore.write(gallery, "dune.png"));
        // Never written, so this one fails and raises the import error while the other two still
        // import.
        Uri missing = Uri.fromFile(new File(gallery, "gone.jpg"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(app, Root.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(content, file, missing)))
                .putExtra(PARTNER_NAME, "Printery").putExtra(PARTNER_ID, "printery-7");
        // setup takes Root through create, start and resume, as a launch from the sharing app
        // would.
        Root root = Robolectric.buildActivity(Root.class, share).setup().get();

        // The error dialog and the count are both expected on the landing screen: 2 of the 3
        // shared photos arrived, out of the 20 shown as the total.
        ActivityImportLanding landing = Start.follow(root, ActivityImportLanding.class);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.import_error), shadowOf(error).getMessage().toString());
        String text = Start.screenText(landing);
        assertTrue(text, text.contains("2 of 20 photos imported\nIn partnership with Printery"));

        landing.findViewById(R.id.finish_album).performClick();
        CreateMosaic create = Start.follow(landing, CreateMosaic.class);
        // Expected copy folder: the app's name under public DCIM, then Imported from plus the
        // partner name.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                app.getString(R.string.app_name) + "/Imported from Printery");
        List<Photo> photos = app.getBookMaker().getPhotos(app.getAlbum());
        assertEquals(2, photos.size());
        // Each copy must sit in the import folder, match byte for byte the gallery file of the
        // same name, and carry the partner id.
        for (Photo photo : photos) {
            File copy = new File(photo.getPath().getPath());
            assertEquals(folder, copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(gallery, copy.getName()).toPath()), Files.readAllBytes(copy.toPath()));
            assertEquals("printery-7", photo.getPartner());
        }
        text = Start.screenText(create);
        assertTrue(text, text.contains("Imported from Printery\n2 photos"));
        assertTrue(text, text.contains("2 of 20 photos"));
        assertEquals(2, ((ListView) create.findViewById(R.id.photo_tray).findViewById(android.R.id.list)).getCount());
        // The import's bucket shows them chosen.
        GridView grid = CreateMosaicTest.openBucket(create, 2, 2);
        assertTrue(CreateMosaicTest.isChecked(grid, 0) && CreateMosaicTest.isChecked(grid, 1));
    }

    @Test
    public void aPhotoCutOffWhileCopiedIsReportedAndNotKept() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        File gallery = new File(app.getCacheDir(), "Gallery");
        final File beach = DeviceMediaStore.write(gallery, "beach.jpg");
        Uri content = DeviceMediaStore.add(app, beach);
        // The provider's stream breaks off part way, as a dropped download does.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FilterInputStream(new FileInputStream(beach)) {
                    // Lets 100 bytes through, then every further read throws; each read is capped
                    // at what is left, so the count reaches exactly zero before the break.
                    private int mLeft = 100;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (mLeft <= 0) {
                            throw new IOException("connection lost");
                        }
                        int read = super.read(b, off, Math.min(len, mLeft));
                        mLeft -= read;
                        return read;
                    }
                };
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        Uri file = Uri.fromFile(DeviceMediaStore.write(gallery, "dune.png"));

        // share() starts Root; Start.follow then gets the landing screen that Root starts.
        ActivityImportLanding landing = Start.follow(share(content, file), ActivityImportLanding.class);
        assertEquals(app.getString(R.string.import_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String text = Start.screenText(landing);
        assertTrue(text, text.contains("1 of 20 photos imported"));
        // Only dune.png is in the folder, so the cut-off copy of beach.jpg was removed rather than
        // kept partly written.
        assertEquals(Arrays.asList("dune.png"), Arrays.asList(importFolder(app).list()));
    }

    @Test
    public void photosOfTheSameNameWithAPercentSignAreBothImported() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        // Two files with the same name, in different folders, whose name holds a percent sign and
        // a space.
        Uri first = Uri.fromFile(DeviceMediaStore.write(new File(app.getCacheDir(), "Gallery"), "50% off.jpg"));
        Uri second = Uri.fromFile(DeviceMediaStore.write(new File(app.getCacheDir(), "Downloads"), "50% off.jpg"));

        ActivityImportLanding landing = Start.follow(share(first, second), ActivityImportLanding.class);
        String text = Start.screenText(landing);
        assertTrue(text, text.contains("2 of 20 photos imported"));
        assertTrue(new File(importFolder(app), "50% off.jpg").isFile());
        // The second copy gets a " (2)" suffix before the extension rather than overwriting the
        // first, and the percent sign stays in both names.
        assertTrue(new File(importFolder(app), "50% off (2).jpg").isFile());
    }

    @Test
    public void aWebPhotoKeepsThePlusSignOfItsName() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        // The bytes of a written image, which the server returns for any path.
        final byte[] bytes = Files.readAllBytes(DeviceMediaStore.write(app.getCacheDir(), "sun+sea.jpg").toPath());
        // Port 0 lets the system pick a free port, read back below to build the DATA URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the bytes, with their exact length, for every request.
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        web.start();
        try {
            // The gallery lists a photo that it keeps on the web.
            ContentValues values = new ContentValues();
            // DATA is an http URL whose last segment holds a plus sign; the copy must be named
            // sun+sea.jpg, so the plus must not become a space.
            values.put(MediaStore.Images.Media.DATA, "http://127.0.0.1:" + web.getAddress().getPort() + "/photos/sun+sea.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri content = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Start.follow(share(content), ActivityImportLanding.class);
            assertArrayEquals(bytes, Files.readAllBytes(new File(importFolder(app), "sun+sea.jpg").toPath()));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void anImportFolderThatCannotBeMadeFailsTheImport() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        // A file stands where the app's folder under DCIM would be made.
        importFolder(app).getParentFile().getParentFile().mkdirs();
        assertTrue(importFolder(app).getParentFile().createNewFile());
        Uri file = Uri.fromFile(DeviceMediaStore.write(new File(app.getCacheDir(), "Gallery"), "dune.png"));

        // No landing screen is followed here; the test waits only for the error dialog.
        share(file);
        Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.import_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Shares the photos into the app for the partner Printery, as a partner's app does. */
    private static Root share(Uri... photos) {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(RuntimeEnvironment.getApplication(), Root.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(photos)))
                .putExtra(PARTNER_NAME, "Printery").putExtra(PARTNER_ID, "printery-7");
        return Robolectric.buildActivity(Root.class, share).setup().get();
    }

    private static File importFolder(MosaicApplication app) {
        // <public DCIM>/<app name>/Imported from <partner name>, the folder every import for this
        // partner fills.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                app.getString(R.string.app_name) + "/Imported from Printery");
    }
}
