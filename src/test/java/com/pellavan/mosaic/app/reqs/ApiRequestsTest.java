/*
 * Exercises the app's request classes against the rule's server and against small local
 * HttpServers. Most tests go through call, which sends a request with sendNow and waits for it
 * with Start.await, rethrowing its failure so tests can catch ParseError or MosaicWebError.
 * newUser also stores the new user as the app's account, so later requests run as that user.
 * readyOrder chains these steps: it creates a user and a project, uploads photos, sets the cover
 * and builds an order priced from the project's price info. The preview tests use a closed port or
 * serve to check how DownloadPreviewImage ends its retries.
 */
package com.pellavan.mosaic.app.reqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.android.volley.ParseError;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.MosaicWebError;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.books.DeviceMediaStore;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own requests, Volley stack and MosaicHttpStack against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void createsUser() throws Throwable {
        User user = newUser();
        assertNotNull(user.getAccessToken());
        // A matching id from GetUserRequest shows that the stored account's token is the one being
        // sent.
        assertEquals(user.getId(), call(new GetUserRequest()).getId());
    }

    @Test
    public void createsProjectWithPricesEstimatesAndCountries() throws Throwable {
        newUser();
        AllInOneResponse response = call(new CreateProjectRequest());
        assertTrue(response.mProject.getId() > 0);
        // Prices and delivery dates are read through the locale lookup, here Locale.US; the
        // delivery date must lie in the future.
        assertTrue(response.mPriceInfo.getIntlBookPrice().getIntlDefaultingFor(Locale.US) > 0);
        assertTrue(response.mIntlEstimatedDeliveryAt.getIntlDefaultingFor(Locale.US).after(new Date()));
        assertTrue(response.mSupportedCountries.contains("US"));
    }

    @Test
    public void validatesCard() throws Throwable {
        User user = newUser();
        ValidateCreditCard.ValidateCreditCardResponse valid = Customer.validate(user, "4111111111111111");
        assertNotNull(valid.customerId);
        assertNotNull(valid.token);
        // The same number with a different last digit gives no token, while the call still returns
        // an answer.
        assertNull(Customer.validate(user, "4111111111111112").token);
    }

    @Test
    public void purchasesWithStoredCardAndReadsBackOrder() throws Throwable {
        PurchaseMosaicRequest.Order order = readyOrder(14);
        // A refusal comes back as the error that the purchase screen reads.
        order.setExpectedPrice(order.getExpectedPrice() - 1);
        try {
            call(new PurchaseMosaicRequest(order));
            fail();
        } catch (ParseError refused) {
            JSONObject body = new JSONObject(new String(refused.networkResponse.data, StandardCharsets.UTF_8));
            assertTrue(body.getBoolean("error"));
            assertFalse(body.isNull("message"));
        }

        // Restores the right price, and the receipt total must equal it exactly.
        order.setExpectedPrice(order.getExpectedPrice() + 1);
        OrderReceipt receipt = call(new PurchaseMosaicRequest(order)).second;
        assertEquals(order.getExpectedPrice(), receipt.getTotalPrice());
        // The first receipt in the order statuses is this order.
        assertEquals(receipt.getOrderId(), Customer.orderStatuses().getReceipts().get(0).getOrderId());
    }

    @Test
    public void purchasesNewBookOfFewerThan14Photos() throws Throwable {
        // Thirteen photos, one below the 14 of the test above.
        PurchaseMosaicRequest.Order order = readyOrder(13);
        assertEquals(order.getExpectedPrice(), call(new PurchaseMosaicRequest(order)).second.getTotalPrice());
    }

    @Test
    public void refusedRequestComesBackAsTheServersError() throws Throwable {
        newUser();
        try {
            // No project was created with id 999, and the server's message becomes the message of
            // the MosaicWebError.
            call(new GetProjectInfoRequest(999));
            fail();
        } catch (MosaicWebError refused) {
            assertEquals("No such project", refused.getMessage());
        }
    }

    @Test
    public void couponStatusAndPrice() throws Throwable {
        mServer.get().addCoupon("HALF", 50, "Half off");
        newUser();
        GetCouponStatusRequest.CouponStatus status = call(new GetCouponStatusRequest("HALF"));
        assertFalse(status.isError());
        assertEquals("Half off", status.getMessage());

        // This local album is never uploaded; the order carries only an address and a quantity.
        PurchaseMosaicRequest.Order order = new PurchaseMosaicRequest.Order(new Album(1));
        order.setAddress(Customer.address("Ann Lee"));
        order.setQuantity(1);
        GetCouponPriceRequest.CouponPrice withCoupon = call(new GetCouponPriceRequest("HALF", order));
        // NONE was never added, so that price answer is an error and gives the uncouponed price to
        // compare against.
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

        // The status answer pairs the uploaded photo's UUID with a URI for its preview.
        Pair<UUID, Uri> listed = call(new GetPhotoUploadStatus(album.getMosaicId()));
        assertEquals(uploaded.getMosaicUUID().getUUID(), listed.first);
        Photo preview = new Photo(listed.second);
        Start.await(new DownloadPreviewImage(mContext, preview, app().getHttpStack()));
        assertNotNull(preview.getThumb());
    }

    @Test
    public void uploadGivesBackTheServersPhoto() throws Throwable {
        newUser();
        Album album = new Album(1);
        album.setMosaicId(call(new CreateProjectRequest()).mProject.getId());
        Photo photo = new Photo(Uri.fromFile(DeviceMediaStore.write(mContext.getCacheDir(), "a.png")));
        photo.setMosaicUUID(MosaicUUID.randomUUID());
        // The upload answer returns the photo under photo, and its uuid must round-trip through
        // MosaicUUID.fromString.
        JSONObject reply = Start.await(() -> new UploadImageRequest(album, photo).post(app().getUriBuilder().build(), app().getHttpStack()));
        assertEquals(photo.getMosaicUUID(), MosaicUUID.fromString(reply.getJSONObject("photo").getString("uuid")));
    }

    @Test
    public void previewOfAnUnreachableServerEndsAfterItsAttempts() throws Throwable {
        int port;
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertPreviewFails("http://127.0.0.1:" + port + "/preview.png");
    }

    @Test
    public void previewThatKeepsTimingOutEndsAfterItsAttempts() throws Throwable {
        // Every request gets 504 with an empty body.
        HttpServer server = serve(504, null, new byte[0]);
        try {
            assertPreviewFails("http://127.0.0.1:" + server.getAddress().getPort() + "/preview.png");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void previewSentAsOctetStreamIsRead() throws Throwable {
        byte[] png = Files.readAllBytes(DeviceMediaStore.write(mContext.getCacheDir(), "b.png").toPath());
        // The PNG is served with a generic content type, which the preview download must still
        // decode.
        HttpServer server = serve(200, "application/octet-stream", png);
        try {
            Photo preview = new Photo(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/preview"));
            Start.await(new DownloadPreviewImage(mContext, preview, app().getHttpStack()));
            assertNotNull(preview.getThumb());
        } finally {
            server.stop(0);
        }
    }

    private void assertPreviewFails(String url) throws Throwable {
        try {
            Start.await(new DownloadPreviewImage(mContext, new Photo(Uri.parse(url)), app().getHttpStack()));
            fail();
        } catch (IOException exhausted) {
            // Both an unreachable host and repeated 504s must end in an IOException whose message
            // begins Exhausted Retries.
            assertTrue(exhausted.getMessage(), exhausted.getMessage().startsWith("Exhausted Retries"));
        }
    }

    // A server on this machine that answers every request alike.
    private static HttpServer serve(int status, String contentType, byte[] body) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue size to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // A length of -1 tells HttpServer that no body follows, so an empty body is sent as
            // none; the write after it then writes zero bytes.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private MosaicApplication app() {
        return MosaicApplication.get(mContext);
    }

    private User newUser() throws Throwable {
        User user = call(new CreateUserRequest());
        app().updateMosaicAccount(user);
        return user;
    }

    private Photo upload(final Album album) throws Throwable {
        MosaicUUID uuid = MosaicUUID.randomUUID();
        // The file is named after the UUID, so each upload in a loop gets its own file.
        final Photo photo = new Photo(Uri.fromFile(DeviceMediaStore.write(mContext.getCacheDir(), uuid + ".png")));
        photo.setMosaicUUID(uuid);
        Start.await(() -> new UploadImageRequest(album, photo).post(app().getUriBuilder().build(), app().getHttpStack()));
        return photo;
    }

    // A new book of this many uploaded photos (up to 13 on the cover), priced as the order summary
    // prices it, paid by a stored card.
    private PurchaseMosaicRequest.Order readyOrder(int count) throws Throwable {
        User user = newUser();
        AllInOneResponse project = call(new CreateProjectRequest());
        Album album = new Album(1);
        album.setMosaicId(project.mProject.getId());
        List<Photo> photos = new ArrayList<Photo>();
        List<MosaicUUID> cover = new ArrayList<MosaicUUID>();
        for (int i = 0; i < count; i++) {
            photos.add(upload(album));
            cover.add(photos.get(i).getMosaicUUID());
        }
        // The cover takes the first min(13, count) photos, so both 14 and 13 give a cover of 13.
        album.setCoverPageOrder(cover.subList(0, Math.min(13, count)).toArray(new MosaicUUID[0]));
        return Customer.newOrder(album, photos, "Ann Lee", Customer.validate(user, "4111111111111111"), project.mPriceInfo);
    }

    // The app's blocking call, as its loaders and tasks make it.
    private <T> T call(final MosaicBaseRequest<T> request) throws Throwable {
        // Takes element 0 of what sendNow returns, as the app's loaders and tasks do.
        return Start.await(() -> request.sendNow(mContext).get(0));
    }
}
