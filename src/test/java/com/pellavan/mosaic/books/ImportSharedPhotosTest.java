package com.pellavan.mosaic.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.Root;
import com.pellavan.mosaic.database.Photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
    private static final String PARTNER_NAME = "com.pellavan.mosaic.partner.PartnerName";
    private static final String PARTNER_ID = "com.pellavan.mosaic.partner.PartnerId";

    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Before
    public void setUp() throws Exception {
        DeviceMediaStore.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void sharedImagesLandAsTheAlbumsPhotos() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        File gallery = new File(app.getCacheDir(), "Gallery");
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
        Uri missing = Uri.fromFile(new File(gallery, "gone.jpg"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(app, Root.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(content, file, missing)))
                .putExtra(PARTNER_NAME, "Printery").putExtra(PARTNER_ID, "printery-7");
        Root root = Robolectric.buildActivity(Root.class, share).setup().get();

        ActivityImportLanding landing = Start.follow(root, ActivityImportLanding.class);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.import_error), shadowOf(error).getMessage().toString());
        String text = Start.screenText(landing);
        assertTrue(text, text.contains("2 of 20 photos imported\nIn partnership with Printery"));

        landing.findViewById(R.id.finish_album).performClick();
        CreateMosaic create = Start.follow(landing, CreateMosaic.class);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                app.getString(R.string.app_name) + "/Imported from Printery");
        List<Photo> photos = app.getBookMaker().getPhotos(app.getAlbum());
        assertEquals(2, photos.size());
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
}
