/*
 * Checks a coupon code with a GET to coupon/status that also sends the client's country and
 * locale. The reply is read into a CouponStatus holding an optional message and an error flag.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicLocale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponStatusRequest extends MosaicBaseRequest<GetCouponStatusRequest.CouponStatus> {

    public GetCouponStatusRequest(String couponCode) {
        super(Method.GET, "coupon/status", new BaseParser<CouponStatus>() {

            @Override
            public CouponStatus parse(JSONObject jsonObject) throws JSONException {
                CouponStatus couponStatus = new CouponStatus();
                // Both keys are optional, and isNull also covers an absent key. A missing message
                // stays null and a missing error stays false.
                if (!jsonObject.isNull("message")) {
                    couponStatus.setMessage(jsonObject.getString("message"));
                }
                if (!jsonObject.isNull("error")) {
                    couponStatus.setError(jsonObject.getBoolean("error"));
                }
                return couponStatus;

            }

        });

        addParameter("coupon_code",couponCode);
        addParameter("client_country", MosaicLocale.getCountry());
        addParameter("locale", MosaicLocale.getLocale().toString());
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_coupon_status;
    }

    /**
     * Result holder filled through its setters by the parser above. Its defaults stand for keys
     * the reply left out.
     */
    public static class CouponStatus{
        String message;
        boolean error;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

    }
}
