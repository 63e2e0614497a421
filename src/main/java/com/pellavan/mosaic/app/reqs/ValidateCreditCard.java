/*
 * POSTs a new card's encrypted number, expiry and CVV, along with the holder's name and email, to
 * payments/validate_card. The reply is read into a customer id and a card token. The user's
 * customer id is sent only when the user already has a non-empty one. Each field in the result is
 * null when its key is missing or holds JSON null.
 */
package com.pellavan.mosaic.app.reqs;

import android.text.TextUtils;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.purchase.EncryptedString;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateCreditCard extends MosaicBaseRequest<ValidateCreditCard.ValidateCreditCardResponse> {
    public ValidateCreditCard(User user, String name, String email, EncryptedString cc,
            EncryptedString expiry, EncryptedString cvv) {
        super(Method.POST, "payments/validate_card", new BaseParser<ValidateCreditCardResponse>() {
            @Override
            public ValidateCreditCardResponse parse(JSONObject payload) throws JSONException {
                String customerId = null;
                String token = null;
                // isNull is true both for a missing key and for JSON null, and either case leaves
                // the value null.
                if(!payload.isNull("customer_id")) {
                    customerId = payload.getString("customer_id");
                }

                if(!payload.isNull("token")) {
                    token = payload.getString("token");
                }
                return new ValidateCreditCardResponse(customerId, token);
            }
        });
        // user must be non-null; an empty customer id is simply not sent.
        if (!TextUtils.isEmpty(user.getCustomerId())) {
            addParameter("customer_id", user.getCustomerId());
        }
        addParameter("name", name);
        addParameter("email", email);
        // String.valueOf sends each EncryptedString's toString form.
        addParameter("cc_number", String.valueOf(cc));
        addParameter("cc_cvv", String.valueOf(cvv));
        addParameter("cc_expiration", String.valueOf(expiry));
    }



    @Override
    public int getRequestType() {
        return R.id.request_type_validate_new_credit_card;
    }

    /**
     * Immutable pair of the parsed customer id and token; either may be null.
     */
    public static class ValidateCreditCardResponse {
        public final String customerId;
        public final String token;

        public ValidateCreditCardResponse(String customerId, String token) {
            this.customerId = customerId;
            this.token = token;
        }
    }
}
