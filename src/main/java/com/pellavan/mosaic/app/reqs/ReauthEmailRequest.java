/*
 * Sends a GET to users/email with the given address as the "email" parameter. Its parser ignores
 * the response body and returns null, so callers only learn whether the call succeeded or failed.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReauthEmailRequest extends MosaicBaseRequest<Void> {
    public ReauthEmailRequest(String email) {
        super(Method.GET, "users/email", new BaseParser<Void>() {
            @Override
            public Void parse(JSONObject payload) throws JSONException {
                // The response body is ignored.
                return null;
            }
        });

        addParameter("email", email);
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_send_reauth_email;
    }
}
