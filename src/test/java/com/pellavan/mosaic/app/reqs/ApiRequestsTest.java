package com.pellavan.mosaic.app.reqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.OrderStatusesResponse;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.EncryptedString;
import com.pellavan.mosaic.purchase.PurchaseUtils;
import com.pellavan.mosaic.stubs.ApiStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own requests, Volley stack and MosaicHttpStack against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private ApiStandIn mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        mContext = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("api_host", mServer.hostAndPort()).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void createsUser() throws Throwable {
        User user = newUser();
        assertNotNull(user.getAccessToken());
        assertEquals(user.getId(), call(new GetUserRequest()).getId());
    }

    @Test
    public void createsProjectWithPricesEstimatesAndCountries() throws Throwable {
        newUser();
        AllInOneResponse response = call(new CreateProjectRequest());
        assertTrue(response.mProject.getId() > 0);
        assertTrue(response.mPriceInfo.getIntlBookPrice().getIntlDefaultingFor(Locale.US) > 0);
        assertTrue(response.mIntlEstimatedDeliveryAt.getIntlDefaultingFor(Locale.US).after(new Date()));
        assertTrue(response.mSupportedCountries.contains("US"));
    }

    @Test
    public void validatesCard() throws Throwable {
        User user = newUser();
        ValidateCreditCard.ValidateCreditCardResponse valid = validate(user, "4111111111111111");
        assertNotNull(valid.customerId);
        assertNotNull(valid.token);
        assertNull(validate(user, "4111111111111112").token);
    }

    @Test
    public void purchasesWithStoredCardAndReadsBackOrder() throws Throwable {
        PurchaseMosaicRequest.Order order = readyOrder();
        OrderReceipt receipt = call(new PurchaseMosaicRequest(order)).second;
        assertEquals(order.getExpectedPrice(), receipt.getTotalPrice());
        assertEquals(receipt.getOrderId(), orderStatuses().getReceipts().get(0).getOrderId());
    }

    @Test
    public void refusedPurchaseComesBackAsTheErrorThePurchaseScreenReads() throws Throwable {
        PurchaseMosaicRequest.Order order = readyOrder();
        order.setExpectedPrice(order.getExpectedPrice() - 1);
        try {
            call(new PurchaseMosaicRequest(order));
            fail();
        } catch (ParseError refused) {
            JSONObject body = new JSONObject(new String(refused.networkResponse.data, StandardCharsets.UTF_8));
            assertTrue(body.getBoolean("error"));
            assertFalse(body.isNull("message"));
        }
    }

    @Test
    public void couponStatusAndPrice() throws Throwable {
        mServer.addCoupon("HALF", 50, "Half off");
        newUser();
        GetCouponStatusRequest.CouponStatus status = call(new GetCouponStatusRequest("HALF"));
        assertFalse(status.isError());
        assertEquals("Half off", status.getMessage());

        PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(new Album(1));
        order.setAddress(address());
        order.setQuantity(1);
        GetCouponPriceRequest.CouponPrice withCoupon = call(new GetCouponPriceRequest("HALF", order));
        GetCouponPriceRequest.CouponPrice without = call(new GetCouponPriceRequest("NONE", order));
        assertFalse(withCoupon.isError());
        assertTrue(without.isError());
        assertTrue(withCoupon.getTotalPrice() < without.getTotalPrice());
    }

    @Test
    public void uploadsPhotoAndFetchesPreview() throws Throwable {
        newUser();
        Album album = new Album(1);
        album.setMosaicId(call(new CreateProjectRequest()).mProject.getId());
        Photo uploaded = upload(album);

        Pair<UUID, Uri> listed = call(new GetPhotoUploadStatus(album.getMosaicId()));
        assertEquals(uploaded.getMosaicUUID().getUUID(), listed.first);
        Photo preview = new Photo(listed.second);
        await(new DownloadPreviewImage(mContext, preview, app().getHttpStack()));
        assertNotNull(preview.getThumb());
    }

    private MosaicApplication app() {
        return MosaicApplication.get(mContext);
    }

    private User newUser() throws Throwable {
        User user = call(new CreateUserRequest());
        app().updateMosaicAccount(user);
        return user;
    }

    private ValidateCreditCard.ValidateCreditCardResponse validate(User user, String number) throws Throwable {
        Environment env = app().getEnvironment();
        String expiry = String.format(Locale.US, "12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        return call(new ValidateCreditCard(user, "Ann Lee", "ann@example.com", new EncryptedString(number, env),
                new EncryptedString(expiry, env), new EncryptedString("123", env)));
    }

    private Photo upload(final Album album) throws Throwable {
        File file = File.createTempFile("photo", ".png", mContext.getCacheDir());
        Files.write(file.toPath(), PNG);
        final Photo photo = new Photo(Uri.fromFile(file));
        photo.setMosaicUUID(MosaicUUID.randomUUID());
        await(() -> new UploadImageRequest(album, photo).post(app().getUriBuilder().build(), app().getHttpStack()));
        return photo;
    }

    private static AddressRecord address() {
        Address address = new Address(Locale.US);
        address.setCountryCode("US");
        address.setAdminArea("CA");
        address.setLocality("San Francisco");
        address.setPostalCode("94110");
        address.setAddressLine(0, "1 Main St");
        address.setPremises("Ann Lee");
        return new AddressRecord(address);
    }

    // A new book of 14 uploaded photos, priced as the order summary prices it, paid by a stored card.
    private PurchaseMosaicRequest.Order readyOrder() throws Throwable {
        User user = newUser();
        AllInOneResponse project = call(new CreateProjectRequest());
        Album album = new Album(1);
        album.setMosaicId(project.mProject.getId());
        List<Photo> photos = new ArrayList<Photo>();
        List<MosaicUUID> cover = new ArrayList<MosaicUUID>();
        for (int i = 0; i < 14; i++) {
            photos.add(upload(album));
            cover.add(photos.get(i).getMosaicUUID());
        }
        album.setCoverPageOrder(cover.subList(0, 13).toArray(new MosaicUUID[13]));
        ValidateCreditCard.ValidateCreditCardResponse valid = validate(user, "4111111111111111");
        CreditCard card = new CreditCard();
        card.setToken(valid.token);
        card.setLastFour("1111");
        card.setType(CardType.VISA);

        PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(album);
        order.setPhotos(photos);
        order.setAddress(address());
        order.setQuantity(1);
        order.setCreditCard(card);
        order.setCustomerId(valid.customerId);
        order.setEmail("ann@example.com");
        PriceInfo prices = project.mPriceInfo;
        order.setPriceConfiguration(prices.getPriceConfiguration());
        Locale locale = PurchaseUtils.localeOfAddress(order.getAddress().getAddress());
        long total = prices.getIntlBookPrice().getIntlDefaultingFor(locale).intValue()
                + Math.round(prices.getIntlShippingPrice().getIntlDefaultingFor(locale));
        order.setExpectedPrice((int) (total + Math.round(total * prices.getIntlTax().getIntlDefaultingFor(locale))));
        return order;
    }

    private OrderStatusesResponse orderStatuses() throws Throwable {
        final Object[] result = new Object[1];
        new OrderStatusesRequest(mContext, response -> result[0] = response, error -> result[0] = error).submit();
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result[0] instanceof VolleyError) {
            throw (VolleyError) result[0];
        }
        return (OrderStatusesResponse) result[0];
    }

    // The app's blocking call, as its loaders and tasks make it.
    private <T> T call(final MosaicBaseRequest<T> request) throws Throwable {
        return await(() -> request.sendNow(mContext).get(0));
    }

    // Runs a blocking call off the main thread while the paused main looper delivers its answer.
    private <T> T await(Callable<T> blocking) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(blocking);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
