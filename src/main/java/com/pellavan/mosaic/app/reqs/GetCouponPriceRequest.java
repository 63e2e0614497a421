/*
 * Asks the server to price an order with a coupon applied. It sends the coupon code, the locale
 * and country, the order's pricing inputs and its shipping address as GET parameters. The inline
 * parser fills a CouponPrice from whichever of message, books_price, shipping_price,
 * sales_tax_amount, total_price and error appear in the reply.
 */
package com.pellavan.mosaic.app.reqs;

import android.location.Address;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicLocale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponPriceRequest extends MosaicBaseRequest<GetCouponPriceRequest.CouponPrice> {

    public GetCouponPriceRequest(String couponCode, PurchaseMosaicRequest.Order order) {
        super(Method.GET, "coupon/price", new BaseParser<CouponPrice>() {

            @Override
            public CouponPrice parse(JSONObject jsonObject) throws JSONException {
                CouponPrice couponPrice = new CouponPrice();

                // isNull is true both for an absent key and for JSON null, so every field is
                // optional. A missing field keeps its default: null for message, 0 for the amounts
                // and false for error.
                if (!jsonObject.isNull("message")) {
                    couponPrice.setMessage(jsonObject.getString("message"));
                }

                if (!jsonObject.isNull("books_price")) {
                    // getInt throws JSONException if the value is present but cannot be read as a
                    // number.
                    couponPrice.setBookPrice(jsonObject.getInt("books_price"));
                }

                if (!jsonObject.isNull("shipping_price")) {
                    couponPrice.setShippingPrice(jsonObject.getInt("shipping_price"));
                }

                if (!jsonObject.isNull("sales_tax_amount")) {
                    couponPrice.setSalesTaxAmount(jsonObject.getInt("sales_tax_amount"));
                }

                if (!jsonObject.isNull("total_price")) {
                    couponPrice.setTotalPrice(jsonObject.getInt("total_price"));
                }

                if (!jsonObject.isNull("error")) {
                    couponPrice.setError(jsonObject.getBoolean("error"));
                }

                return couponPrice;
            }
        });


        addParameter("coupon_code",couponCode);
        addParameter("client_country", MosaicLocale.getCountry());
        addParameter("state", order.getAddress().getAddress().getAdminArea());
        addParameter("locale", MosaicLocale.getLocale().toString());
        addParameter("price_configuration", order.getPriceConfiguration());
        // Numeric and boolean order fields are sent as their String.valueOf text, so quantity 2
        // becomes "2".
        addParameter("credit_balance", String.valueOf(order.creditBalance));
        addParameter("expected_price", String.valueOf(order.expectedPrice));
        addParameter("client_nonce", String.valueOf(order.nonce));
        addParameter("quantity", String.valueOf(order.quantity));

        Address address = order.address.getAddress();
        addParameter("country", address.getCountryCode());
        addParameter("state", address.getAdminArea());
        addParameter("zip", address.getPostalCode());
        addParameter("city", address.getLocality());

        // address lines
        for (int i = 0, max = address.getMaxAddressLineIndex(); i <= max; i++) {
            addParameter("address" + (i > 0 ? String.valueOf(i+1) : ""),
                    address.getAddressLine(i));
        }
        // The premises field of the Address is what is sent as the name.
        addParameter("name", address.getPremises());
        addParameter("email", order.email);
        // The same order email is sent under both email and user_email.
        addParameter("user_email", order.email);
        addParameter("customer_id", order.customerId);

        addParameter("gift", String.valueOf(order.gift));
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_coupon_price;
    }

    /**
     * Holder for the priced result, filled by the parser above through its setters. Its default
     * values stand for keys the reply left out.
     */
    public static class CouponPrice{

        String message;
        int bookPrice;
        int shippingPrice;
        int totalPrice;
        boolean error;
        int salesTaxAmount;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getBookPrice() {
            return bookPrice;
        }

        public void setBookPrice(int bookPrice) {
            this.bookPrice = bookPrice;
        }

        public int getShippingPrice() {
            return shippingPrice;
        }

        public void setShippingPrice(int shippingPrice) {
            this.shippingPrice = shippingPrice;
        }

        public int getSalesTaxAmount() {
            return salesTaxAmount;
        }

        public void setSalesTaxAmount(int salesTaxAmount) {
            this.salesTaxAmount = salesTaxAmount;
        }

        public int getTotalPrice() {
            return totalPrice;
        }

        public void setTotalPrice(int totalPrice) {
            this.totalPrice = totalPrice;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

    }
}
