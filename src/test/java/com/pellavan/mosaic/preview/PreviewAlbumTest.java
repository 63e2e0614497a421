/*
 * Drives the PreviewAlbum activity under Robolectric for a laid-out 20-photo album. setUp notes
 * each photo file's colour and empties the app's photo list. open() launches the activity and
 * waits for all 20 photos to load. showSurface() reaches the view's private renderer and runs its
 * surface and frame callbacks with a shared RecordingGl. Tests then touch the view in renderer
 * coordinates and click its buttons. They check the album's saved state, the next activity
 * started, and the textures or vertices that reached GL. The Textures shadow's static upload list
 * is shared state, so setUp clears it before each test.
 */
package com.pellavan.mosaic.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.PageColor;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.DatabaseObject;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.orders.OrderStatus;
import com.pellavan.mosaic.orders.PastOrders;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.PaymentMethod;
import com.pellavan.mosaic.purchase.PurchaseMosaic;
import com.pellavan.mosaic.purchase.PurchaseMosaicWithSavedInformation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

/**
 * The preview of a 20-photo album. No GL surface is made under Robolectric, so the test plays the
 * GL thread: it calls the view's renderer with a RecordingGl and records the textures uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PreviewAlbumTest.Textures.class)
public class PreviewAlbumTest {

    /** Keeps a copy of each bitmap uploaded to a GL texture. */
    @Implements(GLUtils.class)
    public static class Textures {
        /**
         * Static, because the shadowed GLUtils method is static; cleared in setUp so a test sees
         * only its own uploads.
         */
        static final List<Bitmap> sUploaded = new ArrayList<Bitmap>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A copy taken at upload time, so later changes to the caller's bitmap don't alter the
            // record.
            sUploaded.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    /**
     * Path given to an ordered album; the single-order test checks it arrives unchanged after the
     * intent is parcelled.
     */
    private static final String COVER_URL = "https://cdn.example.com/projects/77/cover.png?size=large";

    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    private final MosaicApplication mApp = MosaicApplication.get(RuntimeEnvironment.getApplication());
    private Album mAlbum;
    /**
     * Each photo file's corner colour, keyed by path. Tests compare thumbnail pixels with it,
     * which relies on each photo being a single colour.
     */
    private final Map<Uri, Integer> mColors = new HashMap<Uri, Integer>();
    private ActivityController<PreviewAlbum> mController;
    private AlbumView mView;
    /**
     * Obtained by reflection from the view's private field.
     */
    private AlbumRenderer mRenderer;
    /**
     * One recorder for the whole test; frame() clears its draws before each frame.
     */
    private final RecordingGl mGl = new RecordingGl();

    /**
     * The album as CreateMosaic leaves it, each photo's colour noted. The app's photo list is left
     * empty, as the book list leaves it, so the preview reads the photos and their thumbnails itself.
     */
    @Before
    public void setUp() throws Exception {
        Textures.sUploaded.clear();
        mAlbum = Customer.laidOutBook();
        for (Photo photo : mApp.getBookMaker().getPhotos(mAlbum)) {
            // Read with ImageIO on the host JVM, so the reference colour does not come from the
            // Android decoding under test; getRGB returns packed ARGB like an Android colour int.
            mColors.put(photo.getPath(), ImageIO.read(new File(photo.getPath().getPath())).getRGB(0, 0));
        }
        mApp.setPhotos(new ArrayList<Photo>());
    }

    private PreviewAlbum open(ArrayList<OrderReceipt> orders) {
        Intent intent = new Intent(mApp, PreviewAlbum.class);
        // Only the ordered-album tests pass receipts, and they travel in the "orders" extra.
        if (orders != null) {
            intent.putParcelableArrayListExtra("orders", orders);
        }
        mController = Robolectric.buildActivity(PreviewAlbum.class, intent).setup();
        // Polls until the app's photo list, emptied in setUp, holds 20 photos again, so each test
        // starts from a fully loaded preview.
        Start.idleUntil(() -> mApp.getPhotos().size() == 20);
        return mController.get();
    }

    /** What the GL thread does once the surface exists: create it, size it, draw a frame. */
    private void showSurface() throws Exception {
        mView = (AlbumView) mController.get().findViewById(R.id.album);
        // mRenderer is private in AlbumView, so reflection is how the test reaches the renderer's
        // GL callbacks.
        Field renderer = AlbumView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        mRenderer = (AlbumRenderer) renderer.get(mView);
        mRenderer.onSurfaceCreated(mGl.gl, null);
        mRenderer.onSurfaceChanged(mGl.gl, mView.getWidth(), mView.getHeight());
        // The view hands the action bar's size to the renderer through the GL thread's queue.
        Start.idleUntil(() -> mRenderer.getOffset() != 0);
        frame();
    }

    private void frame() {
        // Clearing first leaves only this frame's calls in mGl.draws.
        mGl.draws.clear();
        mRenderer.onDrawFrame(mGl.gl);
        // Idles the main looper so anything the frame posted there has run before the test
        // inspects state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the view's middle line at renderer x (the view spans -width/height..width/height). */
    private void touch(int action, float x, long time) {
        int w = mView.getWidth();
        int h = mView.getHeight();
        // Inverts renderer x = (2 * px / w - 1) * w / h; with w 480, h 800 and x 0.5, px = (0.5 *
        // 800 / 480 + 1) * 240 = 440, on the view's middle row.
        MotionEvent event = MotionEvent.obtain(0, time, action, (x * h / w + 1) * w / 2, h / 2f, 0);
        // The view must report the event as consumed, or the rest of the gesture would not be
        // dispatched to it.
        assertTrue(mView.dispatchTouchEvent(event));
    }

    private void openCover() {
        // A 50 ms tap at x 0.5 on the right half; frame() runs inside the wait, so each poll draws
        // one more frame until the view reports the first cover flipped.
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0);
        touch(MotionEvent.ACTION_UP, 0.5f, 50);
        Start.idleUntil(() -> {
            frame();
            return mView.isFirstCoverFlipped;
        });
    }

    /**
     * Scans every pixel for an exact match, since the photo can sit anywhere in an uploaded
     * texture.
     */
    private static boolean shows(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The order id works out to 500 + id, so receipts 1 and 2 are checked below as orders 501 and
     * 502.
     */
    private static OrderReceipt receipt(long id) {
        return new OrderReceipt(id, new Date(), new Date(), new Date(), new Date(),
                OrderReceipt.Status.DELIVERED, 500 + id, 900 + id, "standard", "card-token", 0, 1, 3999, 0,
                599, 5, 77, PaymentMethod.CreditCard.getCode(), "Visa 4242", Currency.getInstance("USD"), 4598);
    }

    @Test
    public void opensWithThePhotosAndTheirThumbnailsOnThePages() throws Exception {
        open(null);

        ArrayList<Photo> photos = mApp.getPhotos();
        // Stored photos read back from the book maker must carry the same thumbnail bytes as the
        // app's list.
        ArrayList<Photo> stored = mApp.getBookMaker().getPhotos(mAlbum, true);
        for (int i = 0; i < 20; i++) {
            byte[] thumb = photos.get(i).getThumb();
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // The centre pixel of each decoded thumbnail equals its file's colour.
            assertEquals((int) mColors.get(photos.get(i).getPath()), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            assertArrayEquals(thumb, stored.get(i).getThumb());
        }

        showSurface();
        // The first page's back, the last face uploaded, is the first photo.
        Bitmap face = Textures.sUploaded.get(Textures.sUploaded.size() - 1);
        assertTrue(shows(face, mColors.get(photos.get(0).getPath())));
    }

    @Test
    public void touchesTurnTheCoverAndCurlAPageWithTheFoldUnderTheFinger() throws Exception {
        PreviewAlbum activity = open(null);
        showSurface();

        openCover();
        // Once the cover is open, the colour toggle is offered and cover shuffle is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_color).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shuffle_cover).getVisibility());

        // Drag the right page from near its outer edge towards the spine.
        touch(MotionEvent.ACTION_DOWN, 0.7f, 1000);
        touch(MotionEvent.ACTION_MOVE, 0.5f, 1200);
        touch(MotionEvent.ACTION_MOVE, 0.3f, 1400);
        frame();

        // The curled page lies folded back over itself, its edge under the finger.
        float foldZ = 0;
        float edgeX = Float.MAX_VALUE;
        // Only triangle draws are scanned; the highest z seen so far is taken as the folded layer.
        for (RecordingGl.Draw draw : mGl.draws) {
            if (draw.mode != GL10.GL_TRIANGLES) {
                continue;
            }
            for (float[] v : draw.vertices) {
                foldZ = Math.max(foldZ, v[2]);
            }
            for (float[] v : draw.vertices) {
                // Within each draw, vertices at the running maximum z are on the fold, and their
                // smallest x is the page edge.
                if (v[2] > 0 && Math.abs(v[2] - foldZ) < 1e-5) {
                    edgeX = Math.min(edgeX, v[0]);
                }
            }
        }
        assertTrue(foldZ > 0);
        assertEquals(0.3f, edgeX, 1e-4);
    }

    @Test
    public void shuffleAndColourToggleChangeTheAlbumAndKeepIt() throws Exception {
        PreviewAlbum activity = open(null);
        showSurface();
        // The order and cover thumb before shuffling, kept to compare with afterwards.
        MosaicUUID[] order = mAlbum.getCoverPageOrder();
        byte[] cover = mAlbum.getThumb();

        activity.findViewById(R.id.shuffle_cover).performClick();
        // Shuffling keeps 13 cover photos but changes their order and rebuilds the cover thumb.
        assertEquals(13, mAlbum.getCoverPageOrder().length);
        assertFalse(Arrays.equals(order, mAlbum.getCoverPageOrder()));
        assertFalse(Arrays.equals(cover, mAlbum.getThumb()));

        // The colour button is used only after the cover is opened, which is where it is shown.
        openCover();
        activity.findViewById(R.id.change_color).performClick();
        assertEquals(PageColor.BLACK, mAlbum.getPageColor());

        // Pausing, saving state and stopping come first; a fresh Album refreshed by id then shows
        // what was persisted.
        mController.pause().saveInstanceState(new Bundle()).stop();
        Album kept = mApp.getBookMaker().refresh(new Album(mAlbum.getId()));
        assertEquals(PageColor.BLACK, kept.getPageColor());
        assertArrayEquals(mAlbum.getCoverPageOrder(), kept.getCoverPageOrder());
        assertArrayEquals(mAlbum.getThumb(), kept.getThumb());
    }

    @Test
    public void orderGoesToCheckoutOrToTheSavedDetailsCheckout() {
        open(null).findViewById(R.id.order).performClick();
        // With nothing saved, Order starts plain checkout, and the intent carries this album.
        Intent checkout = Start.nextStarted();
        assertEquals(PurchaseMosaic.class.getName(), checkout.getComponent().getClassName());
        assertEquals(mAlbum.getId(), IntentUtils.getAlbum(mApp, checkout).getId());
        mController.pause().stop();

        // A customer who has ordered before has an address and a card saved.
        AddressRecord address = new AddressRecord("US");
        address.getAddress().setAddressLine(0, "1 Main St");
        address.getAddress().setLocality("Springfield");
        address.getAddress().setPostalCode("62701");
        mApp.getMetaData().write(address);
        mApp.getMetaData().write(new CreditCard(DatabaseObject.NO_ID, new Date(), new Date(), CardType.VISA, "4242", "card-token"));
        PreviewAlbum preview = open(null);
        // The click waits until the app has loaded the saved card for credit-card payment.
        Start.idleUntil(() -> mApp.getLastCreditCards().get(PaymentMethod.CreditCard) != null);
        preview.findViewById(R.id.order).performClick();
        checkout = Start.nextStarted();
        assertEquals(PurchaseMosaicWithSavedInformation.class.getName(), checkout.getComponent().getClassName());
    }

    @Test
    public void orderAsksTheWalletFirstAndGoesOnByCardWhenNotPreauthorised() {
        // A global switch on the API client, reset in finally so other tests are not affected.
        GoogleApiClient.setAvailableForTest(true);
        try {
            open(null).findViewById(R.id.order).performClick();
            Intent checkout = Start.nextStarted();
            // The wallet counts as available but not preauthorised, and checkout goes on to the
            // plain card flow.
            assertTrue(mApp.isGoogleWalletAvailable());
            assertFalse(mApp.isGoogleWalletPreauth());
            assertEquals(PurchaseMosaic.class.getName(), checkout.getComponent().getClassName());
        } finally {
            GoogleApiClient.setAvailableForTest(false);
        }
    }

    /**
     * Marks the album as previously ordered, with a remote id and a cover path, and syncs it
     * through the book maker before the preview opens.
     */
    private void ordered() {
        mAlbum.setStatus(Album.Status.PREVIOUSLY_ORDERED);
        mAlbum.setMosaicId(77);
        mAlbum.setPath(Uri.parse(COVER_URL));
        mApp.getBookMaker().sync(mApp, mAlbum);
    }

    @Test
    public void previouslyOrderedAlbumOffersOrderMoreAndItsPastOrders() {
        ordered();
        PreviewAlbum activity = open(new ArrayList<OrderReceipt>(Arrays.asList(receipt(1), receipt(2))));

        // An ordered album shows "order more", hides both editing buttons and offers its past
        // orders.
        assertEquals(activity.getString(R.string.order_more), ((Button) activity.findViewById(R.id.order)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.shuffle_cover).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.change_color).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.past_orders).getVisibility());

        activity.findViewById(R.id.past_orders).performClick();
        Intent past = Start.nextStarted();
        assertEquals(PastOrders.class.getName(), past.getComponent().getClassName());
        // Both receipts reach PastOrders in the order given.
        List<OrderReceipt> orders = past.getParcelableArrayListExtra("orders");
        assertEquals(2, orders.size());
        assertEquals(501, orders.get(0).getOrderId());
        assertEquals(502, orders.get(1).getOrderId());
    }

    @Test
    public void aSingleOrderOpensItsStatusWithTheAlbumAndItsCoverUrl() {
        ordered();
        PreviewAlbum activity = open(new ArrayList<OrderReceipt>(Arrays.asList(receipt(1))));
        Button pastOrders = (Button) activity.findViewById(R.id.past_orders);
        // With a single receipt the button reads "show order" and opens that order's status
        // directly.
        assertEquals(activity.getString(R.string.show_order), pastOrders.getText().toString());

        pastOrders.performClick();
        Intent status = Start.nextStarted();
        assertEquals(OrderStatus.class.getName(), status.getComponent().getClassName());
        // Delivered as Android delivers it: through a parcel.
        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Lets the unparcelled extras find the app's Parcelable classes when they are read.
        delivered.setExtrasClassLoader(Album.class.getClassLoader());
        assertEquals(501, IntentUtils.getOrderReceipt(delivered).getOrderId());
        // The album rebuilt from the delivered intent keeps its id and the cover path set in
        // ordered().
        Album album = IntentUtils.getAlbum(mApp, delivered);
        assertEquals(mAlbum.getId(), album.getId());
        assertEquals(COVER_URL, album.getPath().toString());
    }
}
