/*
 * Robolectric tests that drive PurchaseMosaic, the two-step order form, through its views as a
 * customer would. Step one takes name, address and email, and the same button then shows the card
 * fields of step two; pressing it again places the order. Each test opens the screen with open or
 * opened and fills the steps with stepOne and stepTwo. After each click it waits with Start.idle
 * or Start.idleUntil, so that work queued by the click has run. Outcomes are read from the screen
 * text, the tagged dialogs, the activities started, the app's stored records and the receipts
 * Customer.orderStatuses reports.
 */
package com.pellavan.mosaic.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.ServiceUtils;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.orders.OrderConfirmation;
import com.pellavan.mosaic.orders.OrderStatus;
import com.pellavan.mosaic.share.ActivityReferAFriend;
import com.pellavan.mosaic.view.EditTextWithLabel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * A new customer orders a book: PurchaseMosaic as PreviewAlbum's "order" opens it, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseMosaicTest {
    /**
     * A JUnit rule, so the server returned by mServer.get() is set up before and torn down after
     * every test; tests configure it before opening the screen.
     */
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    /**
     * The app object of the Robolectric application; its preferences, stored records and shadow
     * are read throughout.
     */
    private final MosaicApplication mApp = MosaicApplication.get(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Spinners report a selection as Android does (on layout, when it changed), not on every
        // setSelection call.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The app starts as it always does, from Root, which also starts the Leanplum session.
        Start.launch();
        Customer.loadPrices();
        Customer.laidOutBook();
    }

    @After
    public void tearDown() {
        // Cleared after each test so the property does not reach other test classes run in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void newCustomerOrdersBookAndSeesDeliveryDate() throws Throwable {
        // A coupon stored from a coupon link, as Root stores it.
        mServer.get().addCoupon("HALF", 50, "Half off");
        // commit, not apply, writes the preferences at once, so the screen opened next already
        // sees the coupon.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("currCouponCode", "HALF")
                .putString("currCouponMsg", "Half off").commit();
        PurchaseMosaic order = open();
        // The billing service answers unavailable, so there is no Wallet button.
        assertFalse(order.findViewById(R.id.wallet_button).isShown());
        // Two copies, picked in the quantity popup.
        order.findViewById(R.id.quantity_field).performClick();
        // The latest popup is the one the quantity click just opened. Tapping its first child is
        // what makes the order two copies, as the summary check below expects.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        popup.dismiss();
        stepOne(order, "1 Main St", "94110");
        // The zip filled in the city and the state.
        assertEquals("San Francisco", text(order, R.id.city));
        assertEquals("California", text(order, R.id.state_field));
        // The same button moves the form from step one to step two; the card field being shown
        // proves the address passed validation.
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertTrue(order.findViewById(R.id.card_number_field).isShown());
        stepTwo(order, "4111 1111 1111 1111", Customer.EXPIRY);
        Start.idle();
        String summary = Start.screenText(order);
        // The screen text is the failure message, so a failing run shows what the summary did say.
        assertTrue(summary, summary.contains("2 mosaics") && summary.contains("Coupon applied: Half off"));
        // Read before ordering, while the summary is still the screen's content.
        String total = text(order, R.id.price_of_total_coupon);

        order.findViewById(R.id.button).performClick();
        // Waits as long as placing the order takes, not for a single pass of the looper.
        Start.idleUntil(order::isFinishing);

        // The confirmation on top, Back then walking through refer-a-friend, the order's status and
        // the book list.
        Intent confirmation = shadowOf(mApp).getNextStartedActivity();
        List<Class<?>> shown = new ArrayList<Class<?>>();
        // The first intent was already taken from the queue above; the loop takes the rest in
        // start order until the queue is empty.
        for (Intent next = confirmation; next != null; next = shadowOf(mApp).getNextStartedActivity()) {
            shown.add(Class.forName(next.getComponent().getClassName()));
        }
        assertEquals(Arrays.asList(OrderConfirmation.class, ActivityReferAFriend.class, OrderStatus.class,
                ListOfBooks.class), shown);

        // The stand-in holds the order at the price the summary showed.
        OrderReceipt held = Customer.orderStatuses().getReceipts().get(0);
        // Only the digits of the shown total are compared, so a summary reading $12.50 must match
        // a held total price of 1250.
        assertEquals(total.replaceAll("\\D", ""), String.valueOf(held.getTotalPrice()));
        // One receipt, one address and one card: nothing was stored twice.
        assertEquals(1, mApp.getMetaData().getAllOrderReceipts().size());
        assertEquals(1, mApp.getMetaData().getAllAddresses().size());
        assertEquals(1, mApp.getMetaData().getAllCreditCards().size());
        assertEquals(Album.Status.PREVIOUSLY_ORDERED, mApp.getBookMaker().refresh(mApp.getAlbum()).getStatus());

        // The confirmation is started from the very intent the order sent, so it gets the same
        // extras the app gave it.
        Activity confirmed = Start.start(confirmation);
        Calendar delivery = Calendar.getInstance(Locale.US);
        delivery.setTime(held.getEstimatedDeliveryAt());
        String text = Start.screenText(confirmed);
        // The delivery date is looked for as the US month name and day of the held estimate, e.g.
        // March 4.
        assertTrue(text, text.contains(delivery.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " "
                + delivery.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void missingStreetBadPostalCodeBadOrExpiredCardStopTheOrder() throws Throwable {
        PurchaseMosaic order = open();
        // An empty street with a valid zip fails on the street alone.
        stepOne(order, "", "94110");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertEquals("Missing street address", dialogTitle(order, "validation"));

        // A US zip is no Canadian postal code.
        ((Spinner) order.findViewById(R.id.country_spinner)).setSelection(countryPosition(order, "CA"));
        Start.idle();
        assertEquals("Canada", text(order, R.id.country_field));
        ((EditTextWithLabel) order.findViewById(R.id.address_1)).setText("1 Main St");
        ((EditTextWithLabel) order.findViewById(R.id.city)).setText("Toronto");
        ((EditTextWithLabel) order.findViewById(R.id.state_province)).setText("ON");
        ((EditTextWithLabel) order.findViewById(R.id.postalcode)).setText("94110");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertEquals("Invalid postal code", dialogTitle(order, "validation"));
        // The postal code check keeps the form on step one.
        assertFalse(order.findViewById(R.id.card_number_field).isShown());

        ((EditTextWithLabel) order.findViewById(R.id.postalcode)).setText("M5V 2T6");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertTrue(order.findViewById(R.id.card_number_field).isShown());

        // Only the last digit differs from the accepted number, so the number is refused while the
        // expiry stays valid.
        stepTwo(order, "4111 1111 1111 1112", Customer.EXPIRY);
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertEquals("Invalid card number", dialogTitle(order, "validation"));

        // stepTwo clears the field first, so "0120" is typed afresh and formatted as 01/20, an
        // expiry the form refuses.
        stepTwo(order, "4111 1111 1111 1111", "0120");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        assertEquals("Invalid expiration date", dialogTitle(order, "validation"));

        // None of the refusals left the screen, started an activity or placed an order.
        assertFalse(order.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(Customer.orderStatuses().getReceipts().isEmpty());
    }

    // A phone in the Netherlands, where the shop does not ship: the app offers the phone's country.
    @Test
    @Config(qualifiers = "en-rNL")
    public void refusedPurchaseShowsTheServersMessage() throws Throwable {
        // stepOne is not used here, since it waits for a state that the zip lookup fills in.
        PurchaseMosaic order = open();
        ((EditTextWithLabel) order.findViewById(R.id.name)).setText("Ann Lee");
        ((EditTextWithLabel) order.findViewById(R.id.address_1)).setText("Damrak 1");
        ((EditTextWithLabel) order.findViewById(R.id.city)).setText("Amsterdam");
        ((EditTextWithLabel) order.findViewById(R.id.postalcode)).setText("1012 LG");
        ((EditTextWithLabel) order.findViewById(R.id.email)).setText("ann@example.com");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        stepTwo(order, "4111 1111 1111 1111", Customer.EXPIRY);
        order.findViewById(R.id.button).performClick();
        // Waits for the dialog tagged error-dialog, however many passes of the looper the refusal
        // takes.
        Start.idleUntil(() -> order.getSupportFragmentManager().findFragmentByTag("error-dialog") != null);

        assertEquals("This order cannot be shipped.", dialogMessage(order, "error-dialog"));
        // The button is enabled again and the screen stays, so the customer can change the order
        // and retry.
        assertTrue(order.findViewById(R.id.button).isEnabled());
        assertFalse(order.isFinishing());
    }

    // The upload's broadcasts carry the album; they are addressed to this app's package.
    @Test
    public void uploadProgressAndSuccessGoToThisAppAlone() throws Throwable {
        open();
        int sent = 0;
        // Only broadcasts carrying EXTRA_SOURCE come from the upload. Each must name this package,
        // with its action as the failure message.
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
            if (broadcast.hasExtra(ServiceUtils.EXTRA_SOURCE)) {
                assertEquals(broadcast.getAction(), mApp.getPackageName(), broadcast.getPackage());
                sent++;
            }
        }
        // More than one is required, so a run that sent none, or only one, fails instead of
        // passing on an empty loop.
        assertTrue(sent > 1);
    }

    // The network is up but the server cannot be reached: the upload is queued again only after a pause.
    @Test
    public void unreachableServerIsNotAskedAgainAtOnce() throws Throwable {
        int closed;
        // Binding to port 0 takes a free port, and the socket closes when the try ends, so the
        // host set below names a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("api_host", "127.0.0.1:" + closed).commit();
        // Empties the queue of services started so far, so the check below sees only a start made
        // after the error.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // drops what the start asked for
        }
        // The service is built and given its start command directly, with start id 1, instead of
        // being taken from the queue.
        ServiceController<UploadPhotoService> upload = Robolectric.buildService(UploadPhotoService.class,
                UploadPhotoService.createIntent(mApp, mApp.getAlbum())).create().startCommand(0, 1);
        Start.idleUntil(() -> ShadowLog.getLogsForTag("UploadPhotoService").stream()
                .anyMatch(log -> log.msg.startsWith("Transient error")));
        // A further idle gives any immediate retry the chance to be queued before the queue is
        // checked.
        Start.idle();
        assertNull(shadowOf(mApp).getNextStartedService());
        // Destroyed, the service wakes its worker, which queues the upload again.
        upload.destroy();
        Start.idleUntil(() -> shadowOf(mApp).getNextStartedService() != null);
    }

    @Test
    public void customerWhoLeavesWhileTheCardIsCheckedHasItCheckedAndStoredOnce() throws Throwable {
        // The controller is kept so the test can move the screen through pause, stop, start and
        // resume.
        ActivityController<PurchaseMosaic> screen = opened();
        PurchaseMosaic order = screen.get();
        stepOne(order, "1 Main St", "94110");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        stepTwo(order, "4111 1111 1111 1111", Customer.EXPIRY);
        order.findViewById(R.id.button).performClick();
        // The customer switches to another app at once and comes back once the card is checked.
        screen.pause().stop();
        Start.idleUntil(() -> mApp.getMetaData().getAllCreditCards().size() == 1);
        Start.idle();
        // Brought back only after the card is stored and the looper has idled, so the screen
        // resumes with the check already done.
        screen.start().resume();
        Start.idleUntil(order::isFinishing);
        assertEquals(1, mApp.getMetaData().getAllCreditCards().size());
        // One card and one receipt: resuming did not check the card or place the order a second
        // time.
        assertEquals(1, Customer.orderStatuses().getReceipts().size());
    }

    // The shop's photo storage refuses the upload: completing the order ends with an error, not a
    // spinner that never goes.
    @Test
    public void refusedUploadEndsTheOrderWithAnError() throws Throwable {
        mServer.get().refuseUploads("Storage unavailable");
        PurchaseMosaic order = open();
        stepOne(order, "1 Main St", "94110");
        order.findViewById(R.id.button).performClick();
        Start.idle();
        stepTwo(order, "4111 1111 1111 1111", Customer.EXPIRY);
        order.findViewById(R.id.button).performClick();
        Start.idleUntil(() -> order.getSupportFragmentManager().findFragmentByTag("error-dialog") != null);

        assertTrue(order.findViewById(R.id.button).isEnabled());
        assertFalse(order.isFinishing());
        // No receipt exists, so the refused upload stopped the order before it was placed.
        assertTrue(Customer.orderStatuses().getReceipts().isEmpty());
    }

    // PurchaseMosaic as PreviewAlbum starts it, with the upload service it starts brought up.
    private PurchaseMosaic open() throws Exception {
        return opened().get();
    }

    /**
     * Returns the controller so callers can drive the screen's lifecycle; open keeps only the
     * activity.
     */
    private ActivityController<PurchaseMosaic> opened() throws Exception {
        Intent intent = IntentUtils.packAlbum(new Intent(mApp, PurchaseMosaic.class), mApp.getAlbum());
        ActivityController<PurchaseMosaic> order = Start.start(PurchaseMosaic.class, intent);
        // Robolectric only records services that an activity starts, so the upload the screen
        // started is run here from its intent before the first idle.
        Start.runService(UploadPhotoService.class, Start.startedService(UploadPhotoService.class));
        Start.idle();
        return order;
    }

    private static void stepOne(PurchaseMosaic order, String street, String zip) {
        ((EditTextWithLabel) order.findViewById(R.id.name)).setText("Ann Lee");
        ((EditTextWithLabel) order.findViewById(R.id.address_1)).setText(street);
        ((EditTextWithLabel) order.findViewById(R.id.zipcode)).setText(zip);
        ((EditTextWithLabel) order.findViewById(R.id.email)).setText("ann@example.com");
        // Waits until the state field is filled in from the zip, as the first test checks for
        // 94110, so callers see city and state already set.
        Start.idleUntil(() -> text(order, R.id.state_field).length() > 0);
    }

    private static void stepTwo(PurchaseMosaic order, String number, String expiryDigits) {
        ((EditText) order.findViewById(R.id.card_number_field)).setText(number);
        EditText date = (EditText) order.findViewById(R.id.expiration_date_field);
        // Cleared first so that a second call types a new date instead of adding to the old one.
        // Each digit is then appended alone so the expiry formatter runs per key.
        date.setText("");
        for (char c : expiryDigits.toCharArray()) {
            date.append(String.valueOf(c));
        }
        ((EditText) order.findViewById(R.id.cvv_field)).setText("123");
    }

    private static int countryPosition(PurchaseMosaic order, String country) {
        Spinner spinner = (Spinner) order.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each spinner item is a Locale, matched on its two-letter country code such as CA.
            if (((Locale) spinner.getItemAtPosition(i)).getCountry().equals(country)) {
                return i;
            }
        }
        // A country missing from the list fails the test, naming the code.
        throw new AssertionError(country);
    }

    private static String text(Activity activity, int id) {
        Object view = activity.findViewById(id);
        // EditTextWithLabel fields are read through their own getText; any other view must be a
        // TextView or the cast fails.
        return String.valueOf(view instanceof EditTextWithLabel ? ((EditTextWithLabel) view).getText()
                : ((TextView) view).getText());
    }

    private static AlertDialog dialog(PurchaseMosaic order, String tag) {
        // If no dialog with the tag is showing, shown is null and the helper throws, failing the
        // test.
        DialogFragment shown = (DialogFragment) order.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) shown.getDialog();
    }

    private static String dialogTitle(PurchaseMosaic order, String tag) {
        // Title and message are read from the Robolectric shadow of the AlertDialog.
        return String.valueOf(shadowOf(dialog(order, tag)).getTitle());
    }

    private static String dialogMessage(PurchaseMosaic order, String tag) {
        return String.valueOf(shadowOf(dialog(order, tag)).getMessage());
    }
}
