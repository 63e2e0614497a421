/*
 * Robolectric tests of the application object and its helpers, run against the app that
 * Robolectric builds from the manifest. They check the country, language and currency that
 * MosaicLocale takes from the device qualifiers or the SIM, and how money is formatted. They also
 * check how MetaData stores and links addresses, cards and receipts, what the checkout loader
 * returns, and how request URLs are built from api_host, the account token and the client country.
 * The url helper reads a request's address from a queue that is never started.
 */
package com.pellavan.mosaic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.AddressRecordParser;
import com.pellavan.mosaic.app.reqs.CreateUserRequest;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.GetAllUserData;
import com.pellavan.mosaic.app.reqs.GetUserRequest;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.MetaData;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.PaymentMethod;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The core: the Application and its parts, MetaData, MosaicLocale and the request URIs. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static MosaicApplication app() {
        // Passing a ContextWrapper checks that get resolves the application from another context
        // rather than only casting its argument.
        return MosaicApplication.get(new ContextWrapper(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void manifestApplicationIsCreatedWithItsPartsAndTheDeviceCountry() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MosaicApplication);
        MosaicApplication app = app();
        assertSame(context, app);
        assertSame(app.getTracker(), app.getTracker());
        assertSame(app.getMetaData(), app.getMetaData());
        assertNotNull(app.getBookMaker());
        assertNotNull(app.getRequestQueue());
        assertNotNull(app.getAppIdentity().getDeviceId());
        assertEquals(Environment.STAGING, app.getEnvironment());
        // onCreate set the locale: the device's language and country, that country's currency
        assertEquals("CA", MosaicLocale.getCountry());
        assertEquals("fr", MosaicLocale.getLanguage());
        assertEquals(Currency.getInstance("CAD"), MosaicLocale.getCurrency());
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void formatsMoneyInMinorUnitsAndNamesADollarThatIsNotTheUsOne() {
        // as the balance screen formats it
        Currency cad = MosaicLocale.getCurrency();
        // The formatter is given the locale's currency explicitly, as the balance screen does.
        NumberFormat format = NumberFormat.getCurrencyInstance(MosaicLocale.getLocale());
        format.setCurrency(cad);
        // 1999 minor units are 19.99 dollars. Outside the US, currencyFormat adds the CAD code
        // after the bare "$".
        assertEquals("$19.99 CAD", MosaicLocale.currencyFormat(format.format(MosaicLocale.centsToDollars(1999))));
        // JPY has no minor unit, so 1999 stays 1999. The third argument is the float tolerance.
        assertEquals(1999, MosaicLocale.centsToDollars(Currency.getInstance("JPY"), 1999), 0);
        // the device moves to the US, where "$" is the dollar itself
        RuntimeEnvironment.setQualifiers("en-rUS");
        // init is called again so that MosaicLocale reads the changed qualifiers.
        MosaicLocale.init(RuntimeEnvironment.getApplication());
        assertEquals("$19.99", MosaicLocale.currencyFormat("$19.99"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void countryFallsBackToTheSimThenTheUs() {
        Context context = RuntimeEnvironment.getApplication();
        // The "fr" qualifier has no country and the SIM is not set yet, so the country falls back
        // to US.
        assertEquals("US", MosaicLocale.getCountry());
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        // After the SIM reports "gb", the country becomes upper-case GB and the currency follows
        // it, while the language still comes from the device.
        MosaicLocale.init(context);
        assertEquals("GB", MosaicLocale.getCountry());
        assertEquals("fr", MosaicLocale.getLanguage());
        assertEquals(Currency.getInstance("GBP"), MosaicLocale.getCurrency());
    }

    @Test
    public void metaDataStoresServerObjectsOnceAndRefreshFillsTheReceipt() throws Exception {
        MosaicApplication app = app();
        MetaData data = app.getMetaData();
        // what the order statuses reply brings is written again on every visit
        for (String street : Arrays.asList("1 Main St", "2 Main St")) {
            data.writeAddresses(Arrays.asList(serverAddress(11, street), serverAddress(12, "9 Elm St")));
            data.writeOrders(Collections.singletonList(receipt(7, street.startsWith("1")
                    ? OrderReceipt.Status.PRINTING : OrderReceipt.Status.SHIPPING)));
        }
        CreditCard card = new CreditCard();
        card.setType(CardType.VISA);
        card.setLastFour("1111");
        card.setToken("tok1");
        // Writing the card again with the same token replaces it, so the count stays 1 and the
        // last four digits become 4242.
        data.write(card);
        card.setLastFour("4242");
        data.write(card);

        List<AddressRecord> addresses = data.getAllAddresses();
        assertEquals(2, addresses.size());
        // Addresses come newest first by last-modified time: id 12 is stamped at 12 seconds and id
        // 11 at 11 seconds.
        assertEquals(12, addresses.get(0).getMosaicAddressId());
        List<CreditCard> cards = data.getAllCreditCards();
        assertEquals(1, cards.size());
        assertEquals("4242", cards.get(0).getLastFour());
        List<OrderReceipt> receipts = data.getAllOrderReceipts();
        assertEquals(1, receipts.size());
        OrderReceipt stored = receipts.get(0);
        assertEquals(OrderReceipt.Status.SHIPPING, stored.getStatus());
        // The payment method comes back from storage as PaymentMethod.GoogleWallet.
        assertEquals(PaymentMethod.GoogleWallet, stored.getPaymentMethod());
        assertEquals(Currency.getInstance("CAD"), stored.getCurrency());
        assertEquals(new Date(1000), stored.getTimeCreated());
        assertEquals(2599, stored.getTotalPrice());
        // The stored receipt holds only references to its address and card, so getAddress is null
        // until refresh resolves them.
        assertNull(stored.getAddress());

        // refresh finds address 11 and the card with token tok1 in MetaData and attaches them, so
        // it must run after those records are written.
        data.refresh(stored);
        assertEquals(11, stored.getAddress().getMosaicAddressId());
        assertEquals("2 Main St", stored.getAddress().getAddress().getAddressLine(0));
        // The name from the server address is kept as the address premises.
        assertEquals("Ann Lee", stored.getAddress().getAddress().getPremises());
        assertEquals(CardType.VISA, stored.getCreditCard().getType());
        assertEquals("tok1", stored.getCreditCard().getToken());

        // an address used at checkout becomes the newest, and the checkout starts from it
        data.write(addresses.get(1));
        @SuppressWarnings("unchecked")
        Pair<AddressRecord, CreditCard> last = ((AsyncTaskLoader<Pair<AddressRecord, CreditCard>>)
                app.onCreateLoader(0, null)).loadInBackground();
        app.onLoadFinished(null, last);
        assertEquals(11, app.getLastAddresses().get(PaymentMethod.CreditCard).getMosaicAddressId());
        assertEquals(2, data.getAllAddresses().size());
        assertEquals("tok1", app.getLastCreditCards().get(PaymentMethod.CreditCard).getToken());
    }

    @Test
    public void requestUrlsComeFromTheEnvironmentTheApiHostAndTheAccount() {
        MosaicApplication app = app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_host", "localhost:8080").commit();
        assertEquals(Uri.parse("http://localhost:8080"), app.getUriBuilder().build());
        // A request without an account sends no token but still sends the client country.
        assertEquals(Uri.parse("http://localhost:8080/users/new.json?client_country=US"), url(new CreateUserRequest()));

        app.updateMosaicAccount(new User(null, null, 5, "ann@example.com", "secret", null, null, null, false));
        Uri get = url(new GetUserRequest());
        assertEquals("/users/get.json", get.getPath());
        // The account's token is sent exactly once, as access_token.
        assertEquals(Collections.singletonList("secret"), get.getQueryParameters("access_token"));
        assertEquals("US", get.getQueryParameter("client_country"));
        // restoring an account by uuid and code goes without the token
        assertNull(url(new GetAllUserData("uuid", "code")).getQueryParameter("access_token"));
    }

    /** The URL the request hands to a queue that is never started. */
    private static Uri url(MosaicBaseRequest<?> request) {
        // The queue is never started, so the request stays queued and nothing goes out on the
        // network.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        request.send(app(), queue);
        final String[] url = new String[1];
        // cancelAll visits every queued request. Returning false cancels none of them, so the
        // filter only reads the URL.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> sent) {
                url[0] = sent.getUrl();
                return false;
            }
        });
        return Uri.parse(url[0]);
    }

    /** Server address {@code id}, last modified at {@code id} seconds. */
    private static AddressRecord serverAddress(long id, String street) throws Exception {
        AddressRecord record = new AddressRecordParser().parse(new JSONObject().put("id", id).put("country", "US")
                .put("street", street).put("state", "CA").put("city", "San Francisco")
                .put("name", "Ann Lee").put("zip", "94110"));
        // Stamping last-modified time from the id orders the two addresses by id.
        record.setLastModified(new Date(id * 1000));
        return record;
    }

    private static OrderReceipt receipt(long orderId, OrderReceipt.Status status) {
        // The assertions rely on the status, the creation date of 1000 ms, address id 11, card
        // token tok1, the CAD currency and the total of 2599. The other arguments are not checked.
        return new OrderReceipt(Long.MIN_VALUE, new Date(1000), new Date(2000), new Date(3000), null, status,
                orderId, 70, "standard", "tok1", 0.05, 1, 1999, 0, 600, 11, 3, "GW", "Visa 1111",
                Currency.getInstance("CAD"), 2599);
    }
}
