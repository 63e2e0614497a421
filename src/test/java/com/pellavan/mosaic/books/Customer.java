package com.pellavan.mosaic.books;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.PricePayLoad;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.OrderStatusesResponse;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.CreateUserRequest;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.GetCouponPriceRequest;
import com.pellavan.mosaic.app.reqs.OrderStatusesRequest;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.pellavan.mosaic.app.reqs.ValidateCreditCard;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.orders.OrderConfirmation;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.EncryptedString;
import com.pellavan.mosaic.purchase.PurchaseMosaicAsyncTask;
import com.pellavan.mosaic.purchase.PurchaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

/**
 * A customer made through the app's own code against the API stand-in: an account and a stored
 * card, books of 20 photos that UploadPhotoService uploads, orders that PurchaseMosaicAsyncTask
 * places as the checkout does. Its parts (books, address, card, order) serve other set-ups too.
 */
public class Customer {
    /** The expiry of the customer's card: December, two years on. */
    public static final String EXPIRY = String.format(Locale.US, "12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MosaicApplication mApp = MosaicApplication.get(mContext);
    /**
     * Validated once per customer; every order takes its token and customer id from this response.
     */
    private final ValidateCreditCard.ValidateCreditCardResponse mCard;

    public Customer() throws Exception {
        // The user is stored in the app first, and the card is then validated for that same user.
        User user = Start.await(() -> new CreateUserRequest().sendNow(mContext).get(0));
        mApp.updateMosaicAccount(user);
        mCard = validate(user, "4111111111111111");
    }

    /** A new book of 20 photos, uploaded by UploadPhotoService brought up as Android starts it. */
    public Album upload() throws Exception {
        Album album = newBook();
        // Runs the service with the intent the app builds for this album, then rereads the album
        // so the caller gets what the upload stored.
        Start.runService(UploadPhotoService.class, UploadPhotoService.createIntent(mContext, album));
        return mApp.getBookMaker().refresh(album);
    }

    /** Orders the book (again, if ordered before) with the stored card for this recipient. */
    public OrderReceipt order(Album album, String recipient) throws Exception {
        return order(album, recipient, 1, null);
    }

    /** Orders copies of the book with a coupon (or none), at the price that the checkout's summary asks for them. */
    public OrderReceipt order(Album album, String recipient, int quantity, String coupon) throws Exception {
        ArrayList<Photo> photos = mApp.getBookMaker().getPhotos(album);
        // The cover order is set from the stored photos before the order is built, as the checkout
        // does.
        album.shuffleCover(photos);
        PurchaseMosaicRequest.Order order = newOrder(album, photos, recipient, mCard, mApp.getCurrentPriceInfo());
        // For a book ordered before, this ties the new order to the first one.
        order.setPastOrderId(album.getOriginalOrderId());
        order.setQuantity(quantity);
        order.setCouponCode(coupon);
        if (quantity != 1 || coupon != null) {
            order.setExpectedPrice(Start.await(() -> new GetCouponPriceRequest(coupon, order).sendNow(mContext).get(0)).getTotalPrice());
        }

        // A one-slot array lets the anonymous listener hand back either the receipt or the error;
        // null means the purchase is still running.
        final Object[] result = new Object[1];
        new PurchaseMosaicAsyncTask(new PurchaseMosaicAsyncTask.PurchaseListener() {
            @Override
            public void onPurchased(OrderReceipt orderReceipt) {
                result[0] = orderReceipt;
            }

            @Override
            public void onPurchaseError(Exception error) {
                result[0] = error;
            }
        }, order).execute(mContext);
        // The task runs in the background, and idling until the slot fills makes this call wait
        // for it.
        Start.idleUntil(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            // A purchase error is rethrown, so the calling test fails on it rather than on a later
            // assertion.
            throw (Exception) result[0];
        }
        // The checkout closes on the order confirmation, which the customer answers.
        Intent confirmation = new Intent(mContext, OrderConfirmation.class);
        IntentUtils.packAlbum(confirmation, album);
        IntentUtils.packOrderReceipt(confirmation, (OrderReceipt) result[0]);
        // Answering yes on OrderConfirmation finishes the flow the checkout leaves open, and only
        // then is the receipt returned.
        Start.start(confirmation).findViewById(R.id.yes).performClick();
        return (OrderReceipt) result[0];
    }

    /** A new book of 20 photos of small image files, as picked from the device's photos. */
    private static Album newBook() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        Album album = app.getBookMaker().createAlbum(app);
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 20; i++) {
            // Each book's files go in a folder named after its id, so files of different books
            // don't collide.
            File file = DeviceMediaStore.write(new File(app.getFilesDir(), "book " + album.getId()), "photo " + i + ".png");
            photos.add(new Photo(Uri.parse(StringUtils.encodeFile(file.getPath()))));
        }
        app.getBookMaker().addPhotos(album, photos);
        return album;
    }

    /** A new book of 20 photos as CreateMosaic hands it to the preview: the cover laid out and drawn, the app's book. */
    public static Album laidOutBook() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        Album album = newBook();
        ArrayList<Photo> photos = app.getBookMaker().getPhotos(album);
        album.shuffleCover(photos);
        // The thumb is built from the shuffled order, and the time is set before sync so the
        // stored album carries both. The app is then pointed at this book and its photos.
        app.getCoverPageBuilder().buildThumb(app, album, photos);
        album.setLastUpdated(new Date());
        app.getBookMaker().sync(app, album);
        app.setAlbum(album);
        app.setPhotos(photos);
        return album;
    }

    /** What PreviewAlbum's "order" records once PricePayLoad has loaded. */
    public static void loadPrices() throws Exception {
        MosaicApplication app = MosaicApplication.get(RuntimeEnvironment.getApplication());
        // Calls the loader's background method directly and waits for it; an exception captured in
        // the result fails the test on the next line.
        PricePayLoad prices = Start.await(() -> PricePayLoad.get(app).loadInBackground());
        assertNull(prices.mException);
        app.setCurrentPriceInfo(prices.mPriceInfo);
        app.setSupportedCountries(prices.mSupportedCountries);
        app.setEstimatedDelivery(prices.mEstimatedShippingDates);
    }

    /** The card with this number, as ValidateCreditCard validates it for the user. */
    public static ValidateCreditCard.ValidateCreditCardResponse validate(User user, String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Environment env = MosaicApplication.get(context).getEnvironment();
        // Number, expiry and security code each go out wrapped in EncryptedString for the app's
        // environment.
        return Start.await(() -> new ValidateCreditCard(user, "Ann Lee", "ann@example.com",
                new EncryptedString(number, env), new EncryptedString(EXPIRY, env),
                new EncryptedString("123", env)).sendNow(context).get(0));
    }

    /** An address in San Francisco for the recipient. */
    public static AddressRecord address(String recipient) {
        // The address is in the US; newOrder derives its price locale from this address through
        // PurchaseUtils.
        Address address = new Address(Locale.US);
        address.setCountryCode("US");
        address.setAdminArea("CA");
        address.setLocality("San Francisco");
        address.setPostalCode("94110");
        address.setAddressLine(0, "1 Main St");
        address.setPremises(recipient);
        return new AddressRecord(address);
    }

    /** One copy of the photos to the recipient, paid by the validated card, at the price the summary shows. */
    public static PurchaseMosaicRequest.Order newOrder(Album album, List<Photo> photos, String recipient,
            ValidateCreditCard.ValidateCreditCardResponse valid, PriceInfo prices) {
        CreditCard card = new CreditCard();
        card.setToken(valid.token);
        // Only the token comes from validation; the last four digits and the type are fixed
        // values.
        card.setLastFour("1111");
        card.setType(CardType.VISA);

        PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(album);
        order.setPhotos(photos);
        order.setAddress(address(recipient));
        order.setQuantity(1);
        order.setCreditCard(card);
        order.setCustomerId(valid.customerId);
        order.setEmail("ann@example.com");
        order.setPriceConfiguration(prices.getPriceConfiguration());
        Locale locale = PurchaseUtils.localeOfAddress(order.getAddress().getAddress());
        // The book price is truncated to int and the shipping rounded, and tax on that sum is
        // rounded and added. For example, book 2999, shipping 499.6 and tax 0.085 give 2999 + 500
        // = 3499, plus round(297.415) = 297, for 3796.
        long total = prices.getIntlBookPrice().getIntlDefaultingFor(locale).intValue()
                + Math.round(prices.getIntlShippingPrice().getIntlDefaultingFor(locale));
        order.setExpectedPrice((int) (total + Math.round(total * prices.getIntlTax().getIntlDefaultingFor(locale))));
        return order;
    }

    /** The orders that the stand-in holds for the app's account, read by the app's own request. */
    public static OrderStatusesResponse orderStatuses() throws Exception {
        final Object[] result = new Object[1];
        // The request answers through two lambdas, and whichever fires fills the slot; an error is
        // rethrown after the wait.
        new OrderStatusesRequest(RuntimeEnvironment.getApplication(), response -> result[0] = response,
                error -> result[0] = error).submit();
        Start.idleUntil(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (OrderStatusesResponse) result[0];
    }
}
