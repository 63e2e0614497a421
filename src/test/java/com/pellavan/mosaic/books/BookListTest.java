package com.pellavan.mosaic.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.preview.PreviewAlbum;
import com.pellavan.mosaic.view.ClippedView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The book list of a customer who has ordered books. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Test
    public void orderedBooksShowTheirCoversStatusesAndRecipientWithTheStoredCoupon() throws Exception {
        mServer.get().addCoupon("HALF", 50, "Half off");
        Customer customer = new Customer();
        // One Customer has one account and card, so all three books land on the same user's book
        // list.
        Album ann = customer.upload();
        OrderReceipt annOrder = customer.order(ann, "Ann Lee");
        // Order times come in whole seconds, so Bob's book is ordered a second later, as a
        // customer making a second book would, to be the newer one.
        Thread.sleep(1100);
        Album bob = customer.upload();
        customer.order(bob, "Bob Ray");
        // A third ordered book that lost a photo on this device is left out.
        Album cy = customer.upload();
        customer.order(cy, "Cy Hale");
        BookMaker bookMaker = MosaicApplication.get(RuntimeEnvironment.getApplication()).getBookMaker();
        // Removing a photo from the third book after it was ordered is what keeps it off the list;
        // the pager count of 2 below depends on it.
        bookMaker.removePhoto(cy, bookMaker.getPhotos(cy).get(0));
        // The print shop moves Ann's order on a while later.
        Thread.sleep(1100);
        mServer.get().setOrderStatus(annOrder.getOrderId(), "shipping");
        // commit writes synchronously, so the coupon code is stored before the book list starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("currCouponCode", "HALF").commit();

        final ListOfBooks books = Start.launch();
        Start.idleUntil(() -> Start.screenText(books).contains("Shipping"));
        ViewPager pager = (ViewPager) books.findViewById(R.id.album_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(Start.screenText(books).contains("Your coupon: Half off"));
        // Newest book first: Bob's is still printing, Ann's is shipping.
        assertTrue(status(pager, 0).endsWith("\nPrinting"));
        assertTrue(status(pager, 1).endsWith("\nShipping"));
        assertNotNull(((ClippedView) pageOf(pager, 0).findViewById(R.id.cover_page)).getDrawable());
        // Ann is the newest recipient: her order moved last.
        assertEquals("Ann Lee", MosaicApplication.get(books).getMetaData().getAllAddresses().get(0)
                .getAddress().getPremises());

        // Switching without smooth scrolling and then idling leaves page 1 laid out and attached
        // before it is looked up and clicked.
        pager.setCurrentItem(1, false);
        Start.idle();
        pageOf(pager, 1).performClick();
        // The click is meant to start PreviewAlbum; the shadow application records the intent
        // instead of launching it.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewAlbum.class.getName(), preview.getComponent().getClassName());
        ArrayList<OrderReceipt> orders = preview.getParcelableArrayListExtra("orders");
        assertEquals(1, orders.size());
        assertEquals(OrderReceipt.Status.SHIPPING, orders.get(0).getStatus());
        assertEquals(ann.getId(), MosaicApplication.get(books).getAlbum().getId());
    }

    @Test
    public void bookListComesBackAfterTheActivityIsRecreated() throws Exception {
        Customer customer = new Customer();
        customer.order(customer.upload(), "Ann Lee");
        // setup runs create, start, resume and a first layout; recreate then replaces the activity
        // with a new one built from the saved state.
        ActivityController<ListOfBooks> controller = Robolectric.buildActivity(ListOfBooks.class).setup();
        Start.idleUntil(() -> controller.get().findViewById(R.id.album_pager) != null);
        controller.recreate();
        Start.idle();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.album_pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The recreated activity must show the same single book and its status, not an empty list.
        assertTrue(status(pager, 0).endsWith("\nPrinting"));
    }

    @Test
    public void booksOrderedInTheSameSecondAreBothShown() throws Exception {
        Customer customer = new Customer();
        Album ann = customer.upload();
        customer.order(ann, "Ann Lee");
        Album bob = customer.upload();
        customer.order(bob, "Bob Ray");
        // Order times come in whole seconds; both orders went out in the same one.
        BookMaker bookMaker = MosaicApplication.get(RuntimeEnvironment.getApplication()).getBookMaker();
        // Both albums are reread after ordering. Ann's gets Bob's exact lastUpdated, and sync
        // stores it, so the two sort as equal.
        ann = bookMaker.refresh(ann);
        ann.setLastUpdated(bookMaker.refresh(bob).getLastUpdated());
        bookMaker.sync(RuntimeEnvironment.getApplication(), ann);

        final ListOfBooks books = Start.launch();
        Start.idleUntil(() -> books.findViewById(R.id.album_pager) != null);
        ViewPager pager = (ViewPager) books.findViewById(R.id.album_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // With equal times, Bob's book still comes first and Ann's second; neither replaces the
        // other.
        assertEquals(bob.getId(), ((BookListFragment.AlbumAdapter) pager.getAdapter()).getAlbum(0).getKey().getId());
        assertEquals(ann.getId(), ((BookListFragment.AlbumAdapter) pager.getAdapter()).getAlbum(1).getKey().getId());
    }

    private static View pageOf(ViewPager pager, int position) {
        // Instantiated pages carry their adapter entry as the view tag, so an identity comparison
        // finds the page view for a position.
        Object entry = ((BookListFragment.AlbumAdapter) pager.getAdapter()).getAlbum(position);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == entry) {
                return pager.getChildAt(i);
            }
        }
        // Fails when the page for that position is not among the pager's current child views.
        throw new AssertionError("no page " + position);
    }

    private static String status(ViewPager pager, int position) {
        return ((TextView) pageOf(pager, position).findViewById(R.id.status)).getText().toString();
    }
}
