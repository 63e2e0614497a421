/*
 * Turns order JSON into OrderReceipt objects. The single-object parse reads required ids, integer
 * prices, the status and the currency. It chains timestamp fallbacks, so each malformed date
 * borrows an earlier one, and it treats a few keys as optional. The array parse unwraps each
 * element's "order" object and collects the results in server order.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.purchase.PaymentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("boxing")
public class OrderReceiptParser extends MosaicBaseRequest.BaseParser<OrderReceipt> {

    @Override
    public OrderReceipt parse(JSONObject jsonOrderReceipt)
            throws JSONException {
        String currencyCode = jsonOrderReceipt.getString("currency");
        if (currencyCode == null) {
            currencyCode = "USD";
        }

        // Fallback chain: created_at falls back to now, updated_at to created_at, and
        // last_status_at and estimated_delivery_at both to updated_at. A malformed updated_at
        // therefore makes all three later dates equal created_at. An absent key still throws in
        // getString.
        Date createdAt = ParserUtils.parseDate(jsonOrderReceipt.getString("created_at"), new Date());
        Date updatedAt = ParserUtils.parseDate(jsonOrderReceipt.getString("updated_at"), createdAt);
        Date lastStatusAt = ParserUtils.parseDate(jsonOrderReceipt.getString("last_status_at"), updatedAt);
        Date estimatedDeliveryAt = ParserUtils.parseDate(jsonOrderReceipt.getString("estimated_delivery_at"), updatedAt);
        // Upper-casing with Locale.US keeps the match independent of the device's casing rules; a
        // value with no matching constant throws IllegalArgumentException, not JSONException.
        OrderReceipt.Status status = OrderReceipt.Status.valueOf(jsonOrderReceipt.getString("order_status_value").toUpperCase(Locale.US));
        long id = jsonOrderReceipt.getLong("id");
        long orderId = jsonOrderReceipt.getLong("order_id");
        String shipMethod = jsonOrderReceipt.getString("ship_method");
        // The card token here, and the card source description below, are optional: an absent or
        // JSON null key becomes Java null instead of throwing.
        String creditCardToken = jsonOrderReceipt.has("credit_card_token") && !jsonOrderReceipt.isNull("credit_card_token") ?
                jsonOrderReceipt.getString("credit_card_token") : null;
        double taxRate = jsonOrderReceipt.getDouble("tax_rate");
        int quantity = jsonOrderReceipt.getInt("quantity");
        int bookPriceIntegralValue = jsonOrderReceipt.getInt("book_price");
        int balanceUsedIntegralValue = jsonOrderReceipt.getInt("balance_used");
        int shippingPriceIntegralValue = jsonOrderReceipt.getInt("shipping_price");
        long addrRecordId = jsonOrderReceipt.getLong("address_id");
        long projectId = jsonOrderReceipt.getLong("project_id");
        // The wallet code is used only when "made_via_google_wallet" is present and true;
        // otherwise, including when it is absent, the credit card code is used.
        String paymentSource = jsonOrderReceipt.has("made_via_google_wallet") && jsonOrderReceipt.getBoolean("made_via_google_wallet") ?
                PaymentMethod.GoogleWallet.getCode() : PaymentMethod.CreditCard.getCode();
        String cardSourceDescription = jsonOrderReceipt.has("card_source_description") && !jsonOrderReceipt.isNull("card_source_description") ?
                jsonOrderReceipt.getString("card_source_description") : null;
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency.
        Currency currency = Currency.getInstance(currencyCode);
        // total_price is the only price allowed to be absent, and it defaults to 0.
        int totalPriceIntegralValue = jsonOrderReceipt.optInt("total_price", 0);
        // The first argument is Long.MIN_VALUE rather than a JSON value; the server "id" is passed
        // separately as the seventh argument.
        return new OrderReceipt(Long.MIN_VALUE, createdAt, updatedAt, lastStatusAt, estimatedDeliveryAt, status, id,
                orderId, shipMethod, creditCardToken, taxRate, quantity, bookPriceIntegralValue, balanceUsedIntegralValue,
                shippingPriceIntegralValue, addrRecordId, projectId, paymentSource, cardSourceDescription, currency, totalPriceIntegralValue);
    }

    @Override
    public List<OrderReceipt> parse(JSONArray jsonOrderReceiptList)
            throws JSONException {
        // Empty input returns the immutable empty list; an ArrayList is created only when the
        // first receipt is added.
        List<OrderReceipt> orderReceipts = Collections.emptyList();
        for (int i = 0, l = jsonOrderReceiptList.length(); i < l; i++) {
            JSONObject jsonOrderReceipt = jsonOrderReceiptList.getJSONObject(i).getJSONObject("order");
            OrderReceipt orderReceipt = parse(jsonOrderReceipt);

            if (orderReceipts.isEmpty()) {
                orderReceipts = new ArrayList<OrderReceipt>();
            }
            orderReceipts.add(orderReceipt);
        }

        return orderReceipts;
    }
}
