package com.pellavan.mosaic.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.parsers.OrderReceiptParser;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.database.Album;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A customer follows the orders of a book: its past orders and an order's status. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void orderMovedOnByTheStandInShowsItsNewStatus() throws Exception {
        Customer customer = new Customer();
        OrderReceipt order = customer.order(customer.upload(), "Ann Lee");
        mServer.get().setOrderStatus(order.getOrderId(), "delivering");
        Uri truck = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/truck_us");
        // Gives the truck animation a 1000 ms duration and no preparation delay, so the shadow
        // media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, truck), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // With one order, the preview's past orders button opens its status.
        Intent preview = openBook(Start.launch(), "Out for delivery");
        ArrayList<OrderReceipt> orders = preview.getParcelableArrayListExtra("orders");
        OrderStatus status = (OrderStatus) Start.start(OrderStatus.intentFor(mContext, orders.get(0),
                MosaicApplication.get(mContext).getAlbum()));
        String text = Start.screenText(status);
        assertTrue(text, text.contains("Out for delivery\nYour mosaic is out for delivery."));
        assertTrue(text, text.contains("Ann Lee"));
        // The status screen's player is loaded with the truck animation, while the animation view
        // stays invisible.
        assertEquals(DataSource.toDataSource(mContext, truck), shadowOf(status.mPlayer).getDataSource());
        assertEquals(View.INVISIBLE, status.findViewById(R.id.status_animation).getVisibility());

        status.findViewById(R.id.email_us).performClick();
        Intent email = shadowOf(status).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The email's subject must carry the customer order id, not only the internal order id.
        assertEquals("help@example.com", email.getData().getSchemeSpecificPart());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(String.valueOf(orders.get(0).getCustomerOrderId())));
    }

    @Test
    public void couponOrderStatusAddsUpToItsTotal() throws Exception {
        // A 20 percent coupon, named FIFTH, that the order below uses.
        mServer.get().addCoupon("FIFTH", 20, "20% off");
        Customer customer = new Customer();
        customer.order(customer.upload(), "Ann Lee", 3, "FIFTH");

        Intent preview = openBook(Start.launch(), "Printing");
        ArrayList<OrderReceipt> orders = preview.getParcelableArrayListExtra("orders");
        OrderStatus status = (OrderStatus) Start.start(OrderStatus.intentFor(mContext, orders.get(0),
                MosaicApplication.get(mContext).getAlbum()));
        // Each summary line is read as signed cents. Books, shipping and tax must add up to the
        // total shown, which must equal the receipt's total, and tax cannot be negative.
        long books = cents(status, R.id.price_for_quantity), shipping = cents(status, R.id.price_of_shipping);
        long tax = cents(status, R.id.price_of_tax), total = cents(status, R.id.price_of_total);
        assertTrue(Start.screenText(status), tax >= 0);
        assertEquals(orders.get(0).getTotalPrice(), total);
        assertEquals(total, books + shipping + tax);
    }

    @Test
    public void pastOrdersListTheBooksOrders() throws Exception {
        Customer customer = new Customer();
        Album album = customer.upload();
        customer.order(album, "Ann Lee");
        customer.order(album, "Bob Ray");

        // With more orders, the preview's past orders button lists them, with the receipts that
        // the preview has filled in from the stored addresses and cards.
        Intent preview = openBook(Start.launch(), "Printing");
        ArrayList<OrderReceipt> orders = preview.getParcelableArrayListExtra("orders");
        // Fills each receipt from the stored addresses and cards before PastOrders shows them.
        for (OrderReceipt receipt : orders) {
            MosaicApplication.get(mContext).getMetaData().refresh(receipt);
        }
        PastOrders past = (PastOrders) Start.start(new Intent(mContext, PastOrders.class)
                .putParcelableArrayListExtra("orders", orders));
        ListView list = (ListView) past.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        String text = Start.screenText(past);
        assertTrue(text, text.contains("Ann Lee") && text.contains("Bob Ray"));
        // Each row shows a date ending in an ordinal day and a four-digit year, with the status on
        // the next line.
        assertTrue(text, text.matches("(?s).*\\d(st|nd|rd|th) \\d{4}\nPrinting.*"));

        // Tapping the second row must open OrderStatus.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent next = shadowOf(past).getNextStartedActivity();
        assertEquals(OrderStatus.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pastOrdersRaiseTheOrdinalAfterTheDayNotInTheMonth() throws Exception {
        // A receipt parsed from fixed JSON, so the date row's text and spans can be checked
        // exactly.
        OrderReceipt receipt = new OrderReceiptParser().parse(new JSONObject("{currency:USD,"
                + "created_at:'2015-08-21T12:00:00Z',updated_at:'2015-08-21T12:00:00Z',"
                + "last_status_at:'2015-08-21T12:00:00Z',estimated_delivery_at:'2015-08-28T12:00:00Z',"
                + "order_status_value:printing,id:1,order_id:10001,ship_method:standard,tax_rate:0,"
                + "quantity:1,book_price:2999,balance_used:0,shipping_price:599,address_id:2,project_id:3}"));
        PastOrders past = (PastOrders) Start.start(new Intent(mContext, PastOrders.class)
                .putParcelableArrayListExtra("orders", new ArrayList<OrderReceipt>(Collections.singletonList(receipt))));
        Spanned date = (Spanned) ((TextView) past.findViewById(R.id.date_of_order)).getText();
        assertEquals("August 21st 2015", date.toString());
        SuperscriptSpan raised = date.getSpans(0, date.length(), SuperscriptSpan.class)[0];
        // The raised span covers only the ordinal suffix; stepping back two characters from its
        // start takes in the day digits, giving 21st, so the month is not raised.
        assertEquals("21st", date.subSequence(date.getSpanStart(raised) - 2, date.getSpanEnd(raised)).toString());
    }

    // A long list scrolled down: rows drawn again for receipts without an address show no
    // recipient, not the one they showed before.
    @Test
    public void scrolledPastOrdersShowNoRecipientForAReceiptWithoutAddress() throws Exception {
        ArrayList<OrderReceipt> receipts = new ArrayList<OrderReceipt>();
        // Thirty receipts, of which only the first 10 have an address.
        for (int i = 0; i < 30; i++) {
            OrderReceipt receipt = new OrderReceiptParser().parse(new JSONObject("{currency:USD,"
                    + "created_at:'2015-08-21T12:00:00Z',updated_at:'2015-08-21T12:00:00Z',"
                    + "last_status_at:'2015-08-21T12:00:00Z',estimated_delivery_at:'2015-08-28T12:00:00Z',"
                    + "order_status_value:printing,id:" + (i + 1) + ",order_id:" + (10001 + i) + ",ship_method:standard,"
                    + "tax_rate:0,quantity:1,book_price:2999,balance_used:0,shipping_price:599,address_id:2,project_id:3}"));
            if (i < 10) {
                receipt.setAddress(Customer.address("Ann Lee"));
            }
            receipts.add(receipt);
        }
        PastOrders past = (PastOrders) Start.start(new Intent(mContext, PastOrders.class)
                .putParcelableArrayListExtra("orders", receipts));
        ListView list = (ListView) past.findViewById(android.R.id.list);
        // Scrolls a quarter of the list height at a time until the last row is visible, at most
        // 100 steps, so earlier rows get reused.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < receipts.size() - 1; i++) {
            list.scrollListBy(list.getHeight() / 4);
            Start.idle();
        }
        // Once the first visible row is 10 or later, no receipt on screen has an address, so no
        // recipient name may survive in a reused row.
        assertTrue(list.getFirstVisiblePosition() >= 10);
        String text = Start.screenText(past);
        assertFalse(text, text.contains("Ann Lee"));
    }

    // The amount in cents that a summary line shows, with its sign.
    private static long cents(OrderStatus status, int id) {
        // Keeps only digits and minus signs, so a line such as -$1.50 becomes -150; the result is
        // in cents only when the amount shows two decimals.
        return Long.parseLong(((TextView) status.findViewById(id)).getText().toString().replaceAll("[^-\\d]", ""));
    }

    // Taps the book's cover on the book list once it shows the status, and gives the preview's intent.
    private static Intent openBook(final ListOfBooks books, final String status) {
        // Waits for the status text first, so the tapped cover already reflects the order and the
        // preview gets its receipts.
        Start.idleUntil(() -> Start.screenText(books).contains(status));
        ViewPager pager = (ViewPager) books.findViewById(R.id.album_pager);
        pager.getChildAt(0).performClick();
        // The preview activity's intent, not the activity itself; the callers read its orders
        // extra.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
