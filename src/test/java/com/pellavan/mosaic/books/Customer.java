package com.pellavan.mosaic.books;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.IntentUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.UploadPhotoService;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.CreateUserRequest;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.pellavan.mosaic.app.reqs.ValidateCreditCard;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.orders.OrderConfirmation;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.EncryptedString;
import com.pellavan.mosaic.purchase.PurchaseMosaicAsyncTask;
import com.pellavan.mosaic.purchase.PurchaseUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A customer made through the app's own code against the API stand-in: an account and a stored
 * card, books of 20 photos that UploadPhotoService uploads, orders that PurchaseMosaicAsyncTask
 * places as the checkout does.
 */
public class Customer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MosaicApplication mApp = MosaicApplication.get(mContext);
    private final ValidateCreditCard.ValidateCreditCardResponse mCard;

    public Customer() throws Exception {
        User user = await(() -> new CreateUserRequest().sendNow(mContext).get(0));
        mApp.updateMosaicAccount(user);
        Environment env = mApp.getEnvironment();
        String expiry = String.format(Locale.US, "12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        mCard = await(() -> new ValidateCreditCard(user, "Ann Lee", "ann@example.com",
                new EncryptedString("4111111111111111", env), new EncryptedString(expiry, env),
                new EncryptedString("123", env)).sendNow(mContext).get(0));
    }

    /** A new book of 20 photos, uploaded by UploadPhotoService brought up as Android starts it. */
    public Album upload() throws Exception {
        BookMaker bookMaker = mApp.getBookMaker();
        Album album = bookMaker.createAlbum(mContext);
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 20; i++) {
            File file = File.createTempFile("photo", ".png", mContext.getCacheDir());
            Files.write(file.toPath(), PNG);
            photos.add(new Photo(Uri.fromFile(file)));
        }
        bookMaker.addPhotos(album, photos);
        UploadPhotoService service = Robolectric.buildService(UploadPhotoService.class,
                UploadPhotoService.createIntent(mContext, album)).create().startCommand(0, 1).get();
        // The intent service stops itself once its worker has handled the intent.
        Start.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        return bookMaker.refresh(album);
    }

    /** Orders the book (again, if ordered before) with the stored card for this recipient. */
    public OrderReceipt order(Album album, String recipient) throws Exception {
        ArrayList<Photo> photos = mApp.getBookMaker().getPhotos(album);
        album.shuffleCover(photos);
        Address address = new Address(Locale.US);
        address.setCountryCode("US");
        address.setAdminArea("CA");
        address.setLocality("San Francisco");
        address.setPostalCode("94110");
        address.setAddressLine(0, "1 Main St");
        address.setPremises(recipient);
        CreditCard card = new CreditCard();
        card.setToken(mCard.token);
        card.setLastFour("1111");
        card.setType(CardType.VISA);

        PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(album);
        order.setPhotos(photos);
        order.setAddress(new AddressRecord(address));
        order.setQuantity(1);
        order.setCreditCard(card);
        order.setCustomerId(mCard.customerId);
        order.setEmail("ann@example.com");
        order.setPastOrderId(album.getOriginalOrderId());
        PriceInfo prices = mApp.getCurrentPriceInfo();
        order.setPriceConfiguration(prices.getPriceConfiguration());
        Locale locale = PurchaseUtils.localeOfAddress(address);
        long total = prices.getIntlBookPrice().getIntlDefaultingFor(locale).intValue()
                + Math.round(prices.getIntlShippingPrice().getIntlDefaultingFor(locale));
        order.setExpectedPrice((int) (total + Math.round(total * prices.getIntlTax().getIntlDefaultingFor(locale))));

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
        Start.idleUntil(() -> result[0] != null);
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        // The checkout closes on the order confirmation, which the customer answers. (Not drawn:
        // its progress bar animation reposts itself until the clock moves, which the paused
        // looper's clock does not while it idles.)
        Intent confirmation = new Intent(mContext, OrderConfirmation.class);
        IntentUtils.packAlbum(confirmation, album);
        IntentUtils.packOrderReceipt(confirmation, (OrderReceipt) result[0]);
        Robolectric.buildActivity(OrderConfirmation.class, confirmation).create().start().resume().get()
                .findViewById(R.id.yes).performClick();
        return (OrderReceipt) result[0];
    }

    // Runs the app's blocking call off the main thread while the main looper delivers its answer.
    private static <T> T await(java.util.concurrent.Callable<T> blocking) throws Exception {
        FutureTask<T> task = new FutureTask<T>(blocking);
        new Thread(task).start();
        Start.idleUntil(task::isDone);
        return task.get();
    }
}
