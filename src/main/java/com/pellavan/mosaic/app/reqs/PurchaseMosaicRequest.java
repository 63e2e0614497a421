/*
 * Builds the POST that pays for a mosaic order and parses the reply into the updated user and the
 * order receipt. Callers fill an Order through its setters, then pass it to the constructor, which
 * reads every value once to choose a request type and URL path and to add all form parameters.
 * Anything set on the Order after construction therefore has no effect on the request.
 * getRequestType picks one of six types from three inputs: the Google Wallet flag, a non-empty
 * verify CVV, and whether the album was previously ordered. New orders send the album's page
 * colour and photo order, while repurchases send the past order id.
 */
package com.pellavan.mosaic.app.reqs;

import android.location.Address;
import android.text.TextUtils;
import android.util.Pair;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.OrderReceiptParser;
import com.pellavan.mosaic.app.parsers.UserParser;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.EncryptedString;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseMosaicRequest extends MosaicBaseRequest<Pair<User, OrderReceipt>> {
    /**
     * Computed once in the constructor; it also decides whether the past order id goes out as "id"
     * or as "order_id".
     */
    private final int mRequestType;

    /**
     * Expects a "user" object and an "order" object that itself wraps another "order" object;
     * getJSONObject throws JSONException if any of these keys is missing.
     */
    public static class PurchaseResponseParser extends BaseParser<Pair<User, OrderReceipt>> {
        @Override
        public Pair<User, OrderReceipt> parse(JSONObject payload) throws JSONException {
            User user = new UserParser().parse(payload.getJSONObject("user"));
            OrderReceipt receipt = new OrderReceiptParser().parse(payload.getJSONObject("order").getJSONObject("order"));
            return Pair.create(user, receipt);
        }
    }

    /**
     * Mutable holder for everything the purchase needs; the constructor reads the photos, address
     * and cardType fields without null checks.
     */
    public static class Order {
        public final Album album;
        /**
         * Created once per Order, so every request built from the same Order sends the same
         * client_nonce, while a new Order gets a new one.
         */
        public final UUID nonce = UUID.randomUUID();
        public List<Photo> photos;
        EncryptedString creditCardNumber;
        EncryptedString expirationDate;
        EncryptedString cvv;
        String lastFourDigits;
        CardType cardType;
        AddressRecord address;
        String token;
        String email;
        int expectedPrice;
        int quantity;
        boolean gift;
        long creditBalance;
        String priceConfiguration;
        String verifyCvv;
        String customerId;
        long pastOrderId;
        boolean googleWallet;
        String sourceDescription;
        String couponCode;

        public Order(Album album) {
            this.album = album;
            // An original order id of 0 means the album has none; otherwise it is copied so
            // repurchase paths and parameters can use it, and setPastOrderId can still override
            // it.
            if (album.getOriginalOrderId() != 0) {
                this.pastOrderId = album.getOriginalOrderId();
            }
        }

        public int getExpectedPrice() {
            return expectedPrice;
        }

        public void setCardType(CardType cardType) {
            this.cardType = cardType;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setLastFourDigits(String lastFourDigits) {
            this.lastFourDigits = lastFourDigits;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public void setGoogleWallet(boolean googleWallet) {
            this.googleWallet = googleWallet;
        }

        public void setPhotos(List<Photo> photos) {
            this.photos = photos;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setAddress(AddressRecord address) {
            this.address = address;
        }

        public void setExpectedPrice(int expectedPrice) {
            this.expectedPrice = expectedPrice;
        }

        /**
         * The flag can only be turned on; no method clears it once set.
         */
        public void sendAsGift() {
            gift = true;
        }

        public void setCreditBalance(long creditBalance) {
            this.creditBalance = creditBalance;
        }

        public void setPriceConfiguration(String priceConfiguration) {
            this.priceConfiguration = priceConfiguration;
        }

        /**
         * A non-empty value switches the request to one of the CVV verification paths and adds a
         * "cvv" parameter.
         */
        public void setVerifyCvv(String cvv) {
            verifyCvv = cvv;
        }

        /**
         * Copies type, last four digits, token and wallet flag from a stored card; the encrypted
         * card fields are left unchanged.
         */
        public void setCreditCard(CreditCard card) {
            setCardType(card.getType());
            setLastFourDigits(card.getLastFour());
            setToken(card.getToken());
            setGoogleWallet(card.isGoogleWallet());
        }

        /**
         * These values are sent only when googleWallet is true, each through String.valueOf, so a
         * null one goes out as the text "null".
         */
        public void setEncryptedCard(EncryptedString cardNumber, EncryptedString expirationDate,
                                     EncryptedString cvv) {
            this.creditCardNumber = cardNumber;
            this.expirationDate = expirationDate;
            this.cvv = cvv;
        }

        public void setPastOrderId(long pastOrderId) {
            this.pastOrderId = pastOrderId;
        }

        public boolean isGoogleWallet() {
            return googleWallet;
        }

        public Album getAlbum() {
            return album;
        }

        public AddressRecord getAddress() {
            return address;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean isGift() {
            return gift;
        }

        public long getCreditBalance() {
            return creditBalance;
        }

        public String getPriceConfiguration() {
            return priceConfiguration;
        }

        public String getSourceDescription() {
            return sourceDescription;
        }

        public void setSourceDescription(String sourceDescription) {
            this.sourceDescription = sourceDescription;
        }

        public String getCouponCode() {
            return couponCode;
        }

        public void setCouponCode(String couponCode) {
            this.couponCode = couponCode;
        }
    }

    public PurchaseMosaicRequest(Order order) {
        // getPath must be static because it runs before super; it calls getRequestType itself, so
        // the type is worked out twice from the same Order with the same result.
        super(Method.POST, getPath(order), new PurchaseResponseParser());
        mRequestType = getRequestType(order);
        addParameter("price_configuration", order.getPriceConfiguration());
        addParameter("credit_balance", String.valueOf(order.creditBalance));
        addParameter("expected_price", String.valueOf(order.expectedPrice));
        // Wallet orders send the encrypted card details plus a source description; all other
        // orders send only the stored card token.
        if (order.isGoogleWallet()) {
            addParameter("card_source", "google_wallet");
            addParameter("card_source_description", order.sourceDescription);
            addParameter("cc_number", String.valueOf(order.creditCardNumber));
            addParameter("cc_cvv", String.valueOf(order.cvv));
            addParameter("cc_expiration", String.valueOf(order.expirationDate));
        } else {
            addParameter("credit_card_token", order.token);
        }
        addParameter("client_nonce", String.valueOf(order.nonce));
        addParameter("quantity", String.valueOf(order.quantity));
        Address address = order.address.getAddress();
        addParameter("country", address.getCountryCode());
        addParameter("state", address.getAdminArea());
        addParameter("zip", address.getPostalCode());
        addParameter("city", address.getLocality());
        // Android returns -1 when there are no address lines, so the loop adds nothing; with index
        // 2 it adds "address", "address2" and "address3".
        int maxIndex = address.getMaxAddressLineIndex();
        String addressParam;
        for (int i = 0; i <= maxIndex; i++) {
            addressParam = "address";
            if (i > 0) {
                // Lines after the first are numbered from 2.
                addressParam += String.valueOf(i + 1);
            }
            addParameter(addressParam, address.getAddressLine(i));
        }
        // The recipient name is kept in the address premises.
        addParameter("name", address.getPremises());
        // Locale.US keeps the lowercasing independent of the device language.
        addParameter("card_type", order.cardType.name().toLowerCase(Locale.US));
        addParameter("last4", order.lastFourDigits);
        addParameter("email", order.email);
        // The same email is sent under two keys.
        addParameter("user_email", order.email);
        addParameter("customer_id", order.customerId);

        // This status test matches the one in getRequestType, so the parameter set always agrees
        // with the chosen path.
        if (order.album.getStatus() != Album.Status.PREVIOUSLY_ORDERED) {
            addNewOrderParams(order);
        } else {
            addParameter("repurchase", "true");
            // The plain repurchase type sends the past order id as "id", while the wallet and CVV
            // repurchase types send it as "order_id".
            if (mRequestType == R.id.request_type_purchase_mosaic_repurchase) {
                addParameter("id", String.valueOf(order.pastOrderId));
            } else {
                addParameter("order_id", String.valueOf(order.pastOrderId));
            }
        }
        if (!TextUtils.isEmpty(order.verifyCvv)) {
            addParameter("cvv", order.verifyCvv);
        }
        addParameter("gift", String.valueOf(order.gift));
        addParameter("coupon_code", order.getCouponCode());
    }

    @Override
    protected int getTimeout() {
        // Allows 90 seconds, i.e. 90,000 ms, for the payment call.
        return 90 * 1000;
    }

    private static String getPath(Order order) {
        String path;
        // For example, a wallet order on a previously ordered album gets the single-use repurchase
        // type and posts to that album's pay_with_single_use_card path, whereas a stored card on a
        // new album falls to pay_with_stored.
        switch (getRequestType(order)) {
            case R.id.request_type_purchase_mosaic_repurchase:
                path = String.format("orders/%s/repurchase.json", order.pastOrderId);
                break;
            case R.id.request_type_purchase_mosaic_verify_cvv_use_stored_cc:
            case R.id.request_type_purchase_mosaic_verify_cvv_repurchase:
                path = String.format("projects/%s/verify_card_cvv.json", order.album.getMosaicId());
                break;
            case R.id.request_type_purchase_mosaic_use_single_use_cc:
            case R.id.request_type_purchase_mosaic_use_single_use_cc_repurchase:
                path = String.format("/projects/%s/pay_with_single_use_card.json", order.album.getMosaicId());
                break;
            case R.id.request_type_purchase_mosaic_use_stored_cc:
            default:
                path = String.format("projects/%s/pay_with_stored.json", order.album.getMosaicId());
                break;
        }
        return path;
    }

    /**
     * The checks run in priority order: the wallet flag wins over a verify CVV, which wins over
     * the plain stored-card cases, and each branch then splits on previously ordered.
     */
    private static final int getRequestType(Order order) {
        if (order.isGoogleWallet()) {
            if (order.album.getStatus() == Album.Status.PREVIOUSLY_ORDERED) {
                return R.id.request_type_purchase_mosaic_use_single_use_cc_repurchase;
            }
            return R.id.request_type_purchase_mosaic_use_single_use_cc;
        } else if (!TextUtils.isEmpty(order.verifyCvv)) {
            if (order.album.getStatus() == Album.Status.PREVIOUSLY_ORDERED) {
                return R.id.request_type_purchase_mosaic_verify_cvv_repurchase;
            }
            return R.id.request_type_purchase_mosaic_verify_cvv_use_stored_cc;
        }
        if (order.album.getStatus() == Album.Status.PREVIOUSLY_ORDERED) {
            return R.id.request_type_purchase_mosaic_repurchase;
        }
        return R.id.request_type_purchase_mosaic_use_stored_cc;
    }

    private void addNewOrderParams(Order order) {
        // The album's page colour enum name is lowercased with Locale.US.
        addParameter("book_color", order.album.getPageColor().name().toLowerCase(Locale.US));
        StringBuilder builder = new StringBuilder(100);
        // Comma-separated photo UUIDs in page order
        for (Photo photo : order.photos) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(photo.getMosaicUUID());
        }
        addParameter("book_page_order_uuids", String.valueOf(builder));
        builder = new StringBuilder();
        List<Photo> slice = order.photos.subList(0, Math.min(14, order.photos.size()));
        for (Photo photo : slice) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(photo.getMosaicUUID());
        }
        // The cover page order values are joined with commas into a single parameter.
        addParameter("book_pattern_order_uuids", TextUtils.join(",", order.album.getCoverPageOrder()));
    }

    @Override
    public int getRequestType() {
        return mRequestType;
    }
}
