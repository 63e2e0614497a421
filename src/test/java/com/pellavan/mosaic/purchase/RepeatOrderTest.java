/*
 * Robolectric tests for PurchaseMosaicWithSavedInformation, the order screen for a customer whose
 * card and address are already stored. setUp stores them through the app's own loaders and writes.
 * Each test opens the screen with launch, edits sections through editor and done, and taps the
 * order button. Robolectric only records started services, so until both runs the main looper and
 * feeds every started or stopped UploadPhotoService intent to the one ServiceController in
 * mUpload. That lets uploads and orders progress together. confirmed waits for the
 * OrderConfirmation intent and returns its receipt, and ShadowRegisteredReceiver makes broadcast
 * delivery depend on registration at delivery time.
 */
package com.pellavan.mosaic.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.ServiceUtils;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.database.loaders.ValidateCreditCardLoader;
import com.pellavan.mosaic.orders.OrderConfirmation;
import com.pellavan.mosaic.view.EditTextWithLabel;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A returning customer orders again from PurchaseMosaicWithSavedInformation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RepeatOrderTest.ShadowRegisteredReceiver.class)
public class RepeatOrderTest {
    /**
     * A JUnit rule: each test gets a fresh server from mServer.get(), which some tests configure
     * before launching the screen.
     */
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    private final MosaicApplication mApp = MosaicApplication.get(RuntimeEnvironment.getApplication());
    /**
     * The card validated in savedCustomer; its token is what receipts are expected to carry.
     */
    private CreditCard mCard;
    private Album mAlbum;
    /**
     * The one running upload service, or null when none is running; it is created and destroyed
     * only in until and tearDown.
     */
    private ServiceController<UploadPhotoService> mUpload;
    /**
     * Start id for each startCommand. It only grows through a test, so ids stay distinct even
     * after the service is destroyed and built again.
     */
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        // Spinners report a selection as Android does (on layout, when it changed).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // mAlbum, the book laid out after the customer is stored, is the one each test orders
        // unless it lays out another.
        savedCustomer();
        mAlbum = Customer.laidOutBook();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // An upload still running at the end is destroyed, so its work does not go on into the
        // next test.
        if (mUpload != null) {
            mUpload.destroy();
        }
        // Reset because some tests turn it on, and the flag would otherwise stay on for later
        // tests.
        GoogleApiClient.setAvailableForTest(false);
    }

    @Test
    public void repeatOrderWithSavedCardGoesThrough() {
        PurchaseMosaicWithSavedInformation screen = launch(mAlbum).get();
        String text = Start.screenText(screen);
        // The saved card's last four digits, the address and the email are all on screen before
        // anything is tapped.
        assertTrue(text, text.contains("1111") && text.contains("1 Main St") && text.contains("ann@example.com"));

        // Tapped at once: the photos are still being uploaded, and the order waits for them.
        screen.findViewById(R.id.order_submit_button).performClick();
        // confirmed runs the upload service while it waits, which is what lets the waiting order
        // complete.
        OrderReceipt receipt = confirmed();
        assertEquals(mCard.getToken(), receipt.getCreditCardToken());
        assertEquals(1, receipt.getQuantity());
        assertEquals(PaymentMethod.CreditCard, receipt.getPaymentMethod());
        // The album is refreshed from storage, so its status is the stored one and not the copy
        // the test holds.
        assertEquals(Album.Status.PREVIOUSLY_ORDERED, mApp.getBookMaker().refresh(mAlbum).getStatus());
    }

    @Test
    public void editedAddressAndQuantityReachTheOrder() {
        ActivityController<PurchaseMosaicWithSavedInformation> screen = launch(mAlbum);

        Activity form = edit(screen, OrderDetailsFragment.Section.Address);
        ((EditTextWithLabel) form.findViewById(R.id.name)).setText("Bo Park");
        ((EditTextWithLabel) form.findViewById(R.id.address_1)).setText("9 Elm St");
        ((EditTextWithLabel) form.findViewById(R.id.zipcode)).setText("10001");
        // Lets the form's work on the new zip run before the form is saved.
        idle();
        done(screen, form);

        form = edit(screen, OrderDetailsFragment.Section.Quantity);
        form.findViewById(R.id.quantity_field).performClick();
        PopupWindow picker = shadowOf(mApp).getLatestPopupWindow();
        ViewGroup buttons = (ViewGroup) picker.getContentView();
        // Each + button is tapped twice, taking the quantity from 1 to 3, as the summary and the
        // receipt then show.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if ("+".contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
                buttons.getChildAt(i).performClick();
            }
        }
        picker.dismiss();
        done(screen, form);

        String text = Start.screenText(screen.get());
        assertTrue(text, text.contains("3 mosaics") && text.contains("9 Elm St"));
        screen.get().findViewById(R.id.order_submit_button).performClick();
        // The receipt is refreshed from storage so its address is read as stored.
        OrderReceipt receipt = mApp.getMetaData().refresh(confirmed());
        assertEquals(3, receipt.getQuantity());
        // The name typed into the form is stored as the address's premises.
        assertEquals("Bo Park", receipt.getAddress().getAddress().getPremises());
        assertEquals("10001", receipt.getAddress().getAddress().getPostalCode());
    }

    @Test
    public void cardMarkedForCvvCheckIsAskedForItsCvvThenGoesThrough() {
        // The server asks for a CVV check on this card's token.
        mServer.get().requireCvvCheck(mCard.getToken());
        final PurchaseMosaicWithSavedInformation screen = launch(mAlbum).get();
        screen.findViewById(R.id.order_submit_button).performClick();
        // The order waits at the verify_cvv dialog until a CVV is entered.
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("verify_cvv") != null);

        View dialog = screen.getSupportFragmentManager().findFragmentByTag("verify_cvv").getView();
        ((TextView) dialog.findViewById(R.id.edit)).setText("123");
        dialog.findViewById(R.id.button).performClick();
        assertEquals(mCard.getToken(), confirmed().getCreditCardToken());
    }

    @Test
    public void orderMoreOfPastBookReachesRepurchase() {
        launch(mAlbum).get().findViewById(R.id.order_submit_button).performClick();
        OrderReceipt first = confirmed();
        Album ordered = mApp.getBookMaker().refresh(mAlbum);
        // The ordered album keeps the first order's id as its original order.
        assertEquals(first.getOrderId(), ordered.getOriginalOrderId());

        // The book, opened again from the list of books, is ordered once more.
        launch(ordered).get().findViewById(R.id.order_submit_button).performClick();
        OrderReceipt more = confirmed();
        assertTrue(more.getOrderId() != first.getOrderId());
        // A new order id but the same project id: the second order reuses the first book.
        assertEquals(first.getMosaicProjectId(), more.getMosaicProjectId());
        assertEquals(2, mApp.getMetaData().getAllOrderReceipts().size());
    }

    // The upload that the screen queued a second time ends after the order: the book stays ordered.
    @Test
    public void uploadEndingAfterTheOrderLeavesTheBookOrdered() {
        launch(mAlbum).get().findViewById(R.id.order_submit_button).performClick();
        OrderReceipt first = confirmed();
        // The count of broadcasts so far. The wait below skips them, so only a success sent by the
        // second upload ends it.
        final int ended = shadowOf(mApp).getBroadcastIntents().size();
        // until picks up this start and hands it to the upload service.
        mApp.startService(UploadPhotoService.createIntent(mApp, mAlbum));
        until(() -> shadowOf(mApp).getBroadcastIntents().stream().skip(ended)
                .anyMatch(sent -> ServiceUtils.ACTION_SUCCESS.equals(sent.getAction())));
        // The album's original order id is unchanged after that late success.
        assertEquals(first.getOrderId(), mApp.getBookMaker().refresh(mAlbum).getOriginalOrderId());
    }

    @Test
    public void unavailableWalletFallsBackToTheCard() {
        // Play services answer (the test's own call) and the preview found them, as PreviewAlbum
        // records it; the wallet itself still answers unavailable.
        GoogleApiClient.setAvailableForTest(true);
        mApp.setGoogleWalletAvailable(true);
        ActivityController<PurchaseMosaicWithSavedInformation> screen = launch(mAlbum);
        idle();
        // With both flags on, the collapsed wallet container is shown.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.wallet_collapsed_container).getVisibility());
        screen.get().findViewById(R.id.wallet_collapsed_button).performClick();
        screen.get().findViewById(R.id.wallet_expanded_button).performClick();
        // A call comes in while the wallet call waits in the screen's queue: the screen goes to
        // the background, and comes back.
        background(screen);
        // restart and resume bring back the same activity, which must then show the
        // google-wallet-error dialog.
        screen.restart();
        screen.resume();
        final PurchaseMosaicWithSavedInformation shown = screen.get();
        until(() -> shown.getSupportFragmentManager().findFragmentByTag("google-wallet-error") != null);

        // After the wallet error, the order button still orders with the saved card.
        shown.findViewById(R.id.order_submit_button).performClick();
        OrderReceipt receipt = confirmed();
        assertEquals(PaymentMethod.CreditCard, receipt.getPaymentMethod());
        assertEquals(mCard.getToken(), receipt.getCreditCardToken());
    }

    // A device whose language writes a decimal comma: the wallet is still asked for amounts it reads.
    @Test
    public void walletIsAskedForAmountsWithADecimalPointOnADeviceThatWritesAComma() {
        Locale device = Locale.getDefault();
        // Germany writes 12,50. The finally block puts the device locale back whatever happens,
        // since the default locale is shared by later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            GoogleApiClient.setAvailableForTest(true);
            mApp.setGoogleWalletAvailable(true);
            ActivityController<PurchaseMosaicWithSavedInformation> screen = launch(mAlbum);
            idle();
            screen.get().findViewById(R.id.wallet_collapsed_button).performClick();
            screen.get().findViewById(R.id.wallet_expanded_button).performClick();
            // Waits for the first message logged under the tag Wallet, which carries the amount
            // asked for.
            until(() -> !ShadowLog.getLogsForTag("Wallet").isEmpty());
            String asked = ShadowLog.getLogsForTag("Wallet").get(0).msg;
            // The amount must read like 12.50 USD: digits, a point, two digits and a three-letter
            // currency; 12,50 EUR would fail.
            assertTrue(asked, asked.matches("masked wallet asked for \\d+\\.\\d\\d [A-Z]{3}"));
        } finally {
            Locale.setDefault(device);
        }
    }

    // Two books wait in the upload service's queue: the first one's end does not drop the second.
    @Test
    public void secondBookQueuedForUploadIsUploadedAfterTheFirst() throws Exception {
        Album second = Customer.laidOutBook();
        // Both starts go to the same service, one after the other, through until.
        mApp.startService(UploadPhotoService.createIntent(mApp, mAlbum));
        mApp.startService(UploadPhotoService.createIntent(mApp, second));
        // Done only when every photo of both books is saved.
        until(() -> uploaded(mAlbum) && uploaded(second));
    }

    private boolean uploaded(Album album) {
        List<Photo> photos = mApp.getBookMaker().getPhotos(album);
        for (Photo photo : photos) {
            if (photo.getStatus() != Photo.Status.SAVED) {
                return false;
            }
        }
        // An album with no photos does not count as uploaded, so the wait cannot end on an empty
        // list.
        return !photos.isEmpty();
    }

    // The shop's photo storage refuses the upload: the order ends with an error, and the button
    // can be tapped again.
    @Test
    public void refusedUploadEndsTheRepeatOrderWithAnError() {
        mServer.get().refuseUploads("Storage unavailable");
        final PurchaseMosaicWithSavedInformation screen = launch(mAlbum).get();
        // Runs the screen and the upload for half a second before the tap.
        idle();
        screen.findViewById(R.id.order_submit_button).performClick();
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("error-dialog") != null);
        assertTrue(screen.findViewById(R.id.order_submit_button).isEnabled());
    }

    // The saved address is of a country without states: the screen opens with it.
    @Test
    public void savedAddressWithoutStateOpensTheScreen() throws Exception {
        // This address has no admin area set. It is written after the one savedCustomer stored,
        // and the last order details are loaded again, so the screen opens with it.
        Address address = new Address(Locale.UK);
        address.setCountryCode("GB");
        address.setCountryName("United Kingdom");
        address.setLocality("London");
        address.setPostalCode("SW1A 1AA");
        address.setAddressLine(0, "1 Main St");
        address.setPremises("Ann Lee");
        mApp.getMetaData().write(new AddressRecord(address));
        loadLastOrderDetails();

        String text = Start.screenText(launch(mAlbum).get());
        // The UK postcode and the default quantity of one are on the screen.
        assertTrue(text, text.contains("SW1A 1AA") && text.contains("1 mosaic"));
    }

    // The phone is turned while the quantity form is open: the quantity picked stays.
    @Test
    public void turnedQuantityFormKeepsThePickedQuantity() {
        ActivityController<PurchaseMosaicWithSavedInformation> screen = launch(mAlbum);
        // The form's controller is kept so the form itself can be recreated.
        ActivityController<EditWithFormFragment> form = editor(screen, OrderDetailsFragment.Section.Quantity);
        form.get().findViewById(R.id.quantity_field).performClick();
        PopupWindow picker = shadowOf(mApp).getLatestPopupWindow();
        ViewGroup buttons = (ViewGroup) picker.getContentView();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if ("+".contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                // One tap on +, so the quantity goes from 1 to 2.
                buttons.getChildAt(i).performClick();
            }
        }
        picker.dismiss();
        // recreate destroys the form and builds it again from its saved state, as turning the
        // phone does.
        form.recreate();
        idle();
        done(screen, form.get());

        String text = Start.screenText(screen.get());
        assertTrue(text, text.contains("2 mosaics"));
    }

    // The app is killed in the background while the edit choices are open, and the screen is
    // brought back from its saved state.
    @Test
    public void editChoicesOpenWhenTheAppIsKilledComeBack() {
        ActivityController<PurchaseMosaicWithSavedInformation> screen = launch(mAlbum);
        screen.get().findViewById(R.id.edit_order_details).performClick();
        idle();
        Bundle state = new Bundle();
        // The bundle saved here is all the new activity gets; the old controller is not used
        // again.
        screen.pause().stop().saveInstanceState(state);

        // A new activity is built from the same intent and the saved bundle, as Android brings
        // back a killed app.
        ActivityController<PurchaseMosaicWithSavedInformation> again = Robolectric.buildActivity(
                PurchaseMosaicWithSavedInformation.class, screen.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume();
        // Lets a second of main-looper time pass before the screen is made visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        again.visible();
        idle();
        String text = Start.screenText(again.get());
        assertTrue(text, text.contains("1 Main St"));
        // The edit_form_selection dialog is not shown again on the restored screen, while the
        // order details are.
        assertNull(again.get().getSupportFragmentManager().findFragmentByTag("edit_form_selection"));
    }

    // ---- Set-up through the app's own code ----

    // An account, prices, a validated card and the address of an earlier order, as the app stores them.
    private void savedCustomer() throws Exception {
        Customer.loadPrices();
        final Environment env = mApp.getEnvironment();
        // The card is validated through the same loader the app uses, called directly with
        // loadInBackground inside Start.await. Number, expiry and CVV are wrapped in
        // EncryptedString with the app's environment, and 1111 is passed as the last four digits.
        Pair<Exception, CreditCard> card = Start.await(() -> new ValidateCreditCardLoader(mApp, CardType.VISA, "1111",
                mApp.getMosaicAccount(), "Ann Lee", "ann@example.com", new EncryptedString("4111111111111111", env),
                new EncryptedString(Customer.EXPIRY, env), new EncryptedString("123", env)).loadInBackground());
        // card.second is the validated card; it must be present for any test to run.
        assertNotNull(card.second);
        mCard = card.second;
        // The address is written before the last order details are loaded, so the load finds it.
        mApp.getMetaData().write(Customer.address("Ann Lee"));
        loadLastOrderDetails();
    }

    // The last address and card, as the app loads them when it starts.
    private void loadLastOrderDetails() throws Exception {
        // The app acts as its own loader callbacks. Its loader for id 0 is created and loaded in
        // the background through Start.await, and the result is handed to onLoadFinished, as a
        // loader manager would do.
        final Loader<Pair<AddressRecord, CreditCard>> last = mApp.onCreateLoader(0, null);
        mApp.onLoadFinished(last, Start.await(() -> ((SmartAsyncTaskLoader<Pair<AddressRecord, CreditCard>>) last).loadInBackground()));
    }

    // ---- Running the screen ----

    // Opens the screen with the intent PreviewAlbum sends a customer with saved details.
    private ActivityController<PurchaseMosaicWithSavedInformation> launch(Album album) {
        Intent intent = new Intent(mApp, PurchaseMosaicWithSavedInformation.class);
        // The album is packed into the intent the way the app packs it.
        return Start.start(PurchaseMosaicWithSavedInformation.class, IntentUtils.packAlbum(intent, album));
    }

    // Taps "Edit order details", picks the section and brings up the form it opens; the screen
    // goes to the background as on a device, its state saved and parcelled.
    private Activity edit(ActivityController<PurchaseMosaicWithSavedInformation> screen, OrderDetailsFragment.Section section) {
        return editor(screen, section).get();
    }

    private ActivityController<EditWithFormFragment> editor(ActivityController<PurchaseMosaicWithSavedInformation> screen,
            OrderDetailsFragment.Section section) {
        screen.get().findViewById(R.id.edit_order_details).performClick();
        idle();
        // The edit choices are a ListView in the latest dialog. The item at the section's ordinal
        // is clicked, so the list is taken to be in the order of OrderDetailsFragment.Section.
        ListView choices = Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(choices).performItemClick(section.ordinal());
        idle();
        // The form intent is only peeked, not taken, so done can take it later and match the
        // result to its request.
        Intent intent = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
        // The screen is paused before the form starts, as Android pauses the old activity first,
        // and stopped once the form is up.
        screen.pause();
        ActivityController<EditWithFormFragment> form = Start.start(EditWithFormFragment.class, intent);
        background(screen);
        idle();
        return form;
    }

    // Stops the screen and saves its state as Android does, parcelled for the system.
    private static void background(ActivityController<PurchaseMosaicWithSavedInformation> screen) {
        screen.pause().stop();
        Bundle state = new Bundle();
        // The bundle is written to a parcel and thrown away: the test fails here if the screen
        // saved a value that cannot be parcelled.
        screen.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    // Saves the form and hands its result back to the stopped screen, which then comes to the front.
    private void done(ActivityController<PurchaseMosaicWithSavedInformation> screen, Activity form) {
        form.findViewById(R.id.button).performClick();
        // The form must finish on its own button.
        assertTrue(form.isFinishing());
        // The result is delivered for the intent the screen started for result, with the form's
        // result code and data.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // restart and resume bring the screen back after the result, as it returns to the front.
        screen.restart().resume();
        idle();
    }

    // The receipt that the order confirmation is started with.
    private OrderReceipt confirmed() {
        // A one-element array, since the lambda cannot assign a local variable.
        final Intent[] confirmation = new Intent[1];
        until(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            // Started activities other than the confirmation are taken from the queue and dropped.
            if (next != null && OrderConfirmation.class.getName().equals(next.getComponent().getClassName())) {
                confirmation[0] = next;
            }
            return confirmation[0] != null;
        });
        return IntentUtils.getOrderReceipt(confirmation[0]);
    }

    // Runs the main looper, and the upload service as Android runs a started service, until done holds.
    private void until(final Callable<Boolean> done) {
        Start.idleUntil(() -> {
            // Stopped services are handled first. A stopped upload has its controller destroyed
            // and cleared, so a later start in the same pass builds a new service.
            for (Intent stopped; (stopped = shadowOf(mApp).getNextStoppedService()) != null; ) {
                if (mUpload != null && UploadPhotoService.class.getName().equals(stopped.getComponent().getClassName())) {
                    mUpload.destroy();
                    mUpload = null;
                }
            }
            for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
                if (UploadPhotoService.class.getName().equals(started.getComponent().getClassName())) {
                    // Android creates a started service once and gives it every later start, so
                    // the controller is built only when none is running.
                    if (mUpload == null) {
                        mUpload = Robolectric.buildService(UploadPhotoService.class, started).create();
                    }
                    // Each start is delivered with its own intent and the next start id, e.g. 1,
                    // 2, 3 over three starts.
                    mUpload.withIntent(started).startCommand(0, ++mStartId);
                }
            }
            // done is asked only after this pass has run the service's starts and stops.
            return done.call();
        });
    }

    /**
     * Android hands a broadcast only to a receiver still registered when it is delivered; Robolectric
     * delivers it to every receiver registered when it was sent. The screen stops listening after
     * the upload's first success, and the upload it queued a second time ends right after it.
     */
    @Implements(BroadcastReceiver.class)
    public static class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver mReceiver;

        /**
         * Delivers the broadcast only when this receiver is still among the app's registered
         * receivers at delivery time; otherwise it is dropped without calling onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                // Compared by identity, since the registration holds the very receiver object.
                if (registered.broadcastReceiver == mReceiver) {
                    super.onReceive(context, intent, abort);
                    return;
                }
            }
        }
    }

    private void idle() {
        // Half a second of wall-clock time spent in until, so the upload service is fed as well as
        // the looper run.
        final long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
    }
}
