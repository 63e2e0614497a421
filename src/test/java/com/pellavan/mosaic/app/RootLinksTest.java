/*
 * Drives the app through tapped links. Each test sets up state through the server, the local book
 * maker or raw HTTP calls, turns a URI into an explicit intent with link, starts it and waits on
 * the screen it leads to. For the restore test, customerWithOrder first makes another customer's
 * order purely over HTTP, and call carries a CSRF token from one answer into the next. The test
 * then asks for a reauth mail from the welcome screen and follows the link the server recorded.
 * link and redeem are public and static, so other tests can reuse them.
 */
package com.pellavan.mosaic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.auth.AskForEmailTest;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.books.DeviceMediaStore;
import com.pellavan.mosaic.books.ListOfBooks;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.preview.PreviewAlbum;
import com.pellavan.mosaic.purchase.EncryptedString;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links into the app: an account restore, a coupon, the latest book (at Root), a promo code. */
@RunWith(RobolectricTestRunner.class)
public class RootLinksTest {
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    /**
     * Holds the X-Csrf-Token header of the latest call answer, or null when the answer had none;
     * every call overwrites it.
     */
    private String mCsrf;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void reauthLinkRestoresBooksAndOrdersWithTheirPreviews() throws Exception {
        // Built first, from a separate account, so that the reauth link has a book and an order to
        // bring back.
        long project = customerWithOrder("ann@example.com");
        ListOfBooks welcome = Start.launch();
        AskForEmailTest.reportDevice();
        AskForEmailTest.send(welcome, "ann@example.com");
        // The mail is sent asynchronously, so the test polls until the server has recorded a link
        // for that email.
        Start.idleUntil(() -> mServer.get().lastReauthLink("ann@example.com") != null);

        // The download service intent is taken before idling, so the test can later run the
        // service by hand.
        Root root = (Root) Start.start(link(mServer.get().lastReauthLink("ann@example.com")));
        Intent download = Start.startedService(AlbumPhotoDownloadService.class);
        Start.idle();
        MosaicApplication app = MosaicApplication.get(mApp);
        // The loading text must be the reauth album progress string formatted with 1 and 1, which
        // matches the single restored project.
        assertEquals(mApp.getString(R.string.reauth_progress_albums, 1, 1), app.getFullScreenLoadingText().toString());
        assertEquals("ann@example.com", app.getMosaicAccount().getEmail());
        assertEquals(1, app.getMetaData().getAllOrderReceipts().size());
        assertEquals(1, app.getMetaData().getAllCreditCards().size());
        // Its own worker thread downloads, as on a device.
        Start.runService(AlbumPhotoDownloadService.class, download);
        // Reads the restored album only after Root has finished.
        Start.idleUntil(root::isFinishing);

        Album album = app.getBookMaker().getAlbumByMosaicId(project);
        assertEquals(Album.Status.PREVIOUSLY_ORDERED, album.getStatus());
        List<Photo> photos = app.getBookMaker().getPhotos(album, true);
        // Twenty photos, one for each upload in customerWithOrder, and every one must have a
        // thumbnail.
        assertEquals(20, photos.size());
        for (Photo photo : photos) {
            assertNotNull(photo.getThumb());
        }
        // Each screen still open restarts Root in a cleared task; the last start is the one that stays.
        Intent restart = null;
        // Drains the queue of started activities and keeps only the last intent.
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            restart = next;
        }
        ListOfBooks books = Start.follow(Start.start(restart), ListOfBooks.class);
        // The fragment tagged ListOfBooks shows that the list itself, not just the activity, is
        // up.
        Start.idleUntil(() -> books.getSupportFragmentManager().findFragmentByTag("ListOfBooks") != null);
    }

    @Test
    public void couponLinkCodeIsCheckedOnTheBookList() {
        mServer.get().addCoupon("SPRING", 20, "20% off your next book");
        ListOfBooks books = Start.follow(Start.start(link("frost://coupon/SPRING")), ListOfBooks.class);
        // The coupon line appears only once the code has been checked, so the test waits until it
        // becomes visible.
        Start.idleUntil(() -> books.findViewById(R.id.coupon_text).getVisibility() == View.VISIBLE);
        // Expected text: the your_coupon label, one space, then the description that was passed to
        // addCoupon.
        assertEquals(mApp.getString(R.string.your_coupon) + " 20% off your next book",
                ((TextView) books.findViewById(R.id.coupon_text)).getText().toString());
    }

    @Test
    public void recentProjectLinkOpensTheLatestBooksPreview() {
        // Two books are last updated at 1000 and 2000 ms, and the link must pick the one at 2000.
        book(1000);
        Album latest = book(2000);
        Root root = (Root) Start.start(link("frost://recent_project"));
        Start.idleUntil(root::isFinishing);
        Intent preview = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PreviewAlbum.class.getName(), preview.getComponent().getClassName());
        // The book was never ordered, so the preview gets an empty orders list.
        assertTrue(preview.getParcelableArrayListExtra("orders").isEmpty());
        // Opening the preview also makes the latest book the app's current album.
        assertEquals(latest.getId(), MosaicApplication.get(mApp).getAlbum().getId());
    }

    @Test
    public void promoLinkRaisesTheBalance() {
        mServer.get().addPromoCode("FRIEND25", 2500);
        Activity credit = redeem("http://photobook.example/r/promo/FRIEND25");
        // The code is worth 2500, and the success text shows it as 25.0, so the amount is in
        // hundredths: 2500 / 100 = 25.0.
        assertEquals(credit.getString(R.string.loading_credit_success, 25.0),
                ((TextView) credit.findViewById(R.id.loading_credit_status)).getText().toString());
    }

    /** Opens a promo link and waits until its screen tells how it went. */
    public static Activity redeem(String uri) {
        Activity credit = Start.start(link(uri));
        TextView status = (TextView) credit.findViewById(R.id.loading_credit_status);
        // Any text in the status view counts as done, whether the redemption succeeded or failed.
        Start.idleUntil(() -> status.getText().length() > 0);
        return credit;
    }

    // A book of 20 uploaded photos, last changed at this time.
    private Album book(long updated) {
        BookMaker maker = MosaicApplication.get(mApp).getBookMaker();
        Album album = maker.createAlbum(mApp);
        List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 20; i++) {
            photos.add(new Photo(Uri.parse("file:///sdcard/DCIM/" + updated + "-" + i + ".jpg")));
            // Each photo is marked SAVED, so the book counts as 20 uploaded photos.
            photos.get(i).setStatus(Photo.Status.SAVED);
        }
        maker.addPhotos(album, photos);
        album.setStatus(Album.Status.UNFINISHED);
        album.setLastUpdated(new Date(updated));
        // Syncing stores the status and date set above, so the link handler sees them.
        maker.sync(mApp, album);
        return album;
    }

    /** A tapped link, resolved to the activity that the manifest gives it. */
    public static Intent link(String uri) {
        // The browsable category makes resolution match only activities that accept links from a
        // browser, as a tap would.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity gives null when nothing matches, so an unhandled URI fails here with a
        // NullPointerException.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Setting the class makes the intent explicit, so it can be started directly.
        return intent.setClassName(target.packageName, target.name);
    }

    // Another install: a customer who ordered a 20-photo book, made through the API as the app would.
    private long customerWithOrder(String email) throws Exception {
        String token = call("/users/new.json", null).getJSONObject("user").getString("access_token");
        // Built once, from the CSRF token of the user-creation answer; later calls change mCsrf
        // but not this string.
        String auth = "?access_token=" + token + "&authenticity_token=" + mCsrf;
        JSONObject created = call("/projects/new.json?access_token=" + token, null);
        // The project id sits inside a nested project object within project.
        long id = created.getJSONObject("project").getJSONObject("project").getLong("id");
        // Read as ISO-8859-1 so that each byte maps to one char; call writes the body back in the
        // same charset, so the PNG bytes pass through the multipart string unchanged.
        String png = new String(Files.readAllBytes(DeviceMediaStore.write(mApp.getCacheDir(), "p.png").toPath()),
                StandardCharsets.ISO_8859_1);
        List<String> uuids = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            uuids.add(UUID.randomUUID().toString());
            // The boundary b must match the one that call puts in the Content-Type header for
            // non-JSON bodies.
            call("/projects/" + id + "/photos.json" + auth, "--b\r\nContent-Disposition: form-data; name=\"photo_uuid\"\r\n\r\n"
                    + uuids.get(i) + "\r\n--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n" + png + "\r\n--b--\r\n");
        }
        com.pellavan.mosaic.app.reqs.Environment env = MosaicApplication.get(mApp).getEnvironment();
        JSONObject card = call("/payments/validate_card" + auth, new JSONObject()
                .put("cc_number", new EncryptedString("4111111111111111", env).toString())
                .put("cc_expiration", new EncryptedString(Customer.EXPIRY, env).toString())
                .put("cc_cvv", new EncryptedString("123", env).toString()).toString());
        JSONObject prices = created.getJSONObject("price_info");
        // Book price plus shipping for US, for example 3000 + 500 = 3500.
        long books = prices.getJSONObject("intl_book_price").getLong("US")
                + prices.getJSONObject("intl_shipping_prices").getLong("US");
        // Tax is rounded on that sum and added: 3500 × 0.085 = 297.5, which rounds to 298, so
        // expected_price is 3798, and the order is made only when this matches the server.
        long total = books + Math.round(books * prices.getJSONObject("intl_tax").getDouble("US"));
        // Page order lists all 20 photos, while pattern order takes the first 13.
        JSONObject order = call("/projects/" + id + "/pay_with_stored.json" + auth, new JSONObject()
                .put("client_nonce", "n1").put("country", "US").put("quantity", "1").put("email", email)
                .put("credit_card_token", card.getString("token")).put("expected_price", String.valueOf(total))
                .put("book_page_order_uuids", String.join(",", uuids))
                .put("book_pattern_order_uuids", String.join(",", uuids.subList(0, 13)))
                .put("name", "Ann Lee").put("address", "1 Main St").put("city", "San Francisco")
                .put("state", "CA").put("zip", "94110").toString());
        // The whole answer is the failure message, so a refused order shows the server's reason.
        assertTrue(order.toString(), order.has("order"));
        return id;
    }

    // A GET, or a POST of JSON or of a multipart form; the answer's CSRF token is kept.
    private JSONObject call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + mServer.get().hostAndPort() + path).openConnection();
        // A null body makes a GET; otherwise the output is enabled and the request becomes a POST.
        if (body != null) {
            connection.setDoOutput(true);
            // A body that starts with "{" is sent as JSON, and any other body as multipart with
            // boundary b.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "multipart/form-data; boundary=b");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // Fails on any status other than 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        mCsrf = connection.getHeaderField("X-Csrf-Token");
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
