/*
 * Builds a RepurchaseInfoResponse from the nested "price_info" object and the top-level
 * "countries" array by reusing PriceInfoParser and CountryParser; a missing section throws
 * JSONException and fails the whole response.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.RepurchaseInfoResponse;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RepurchaseInfoResponseParser extends
        MosaicBaseRequest.BaseParser<RepurchaseInfoResponse> {

    @Override
    public RepurchaseInfoResponse parse(JSONObject json)
            throws JSONException {
        PriceInfo priceInfo = new PriceInfoParser().parse(json.getJSONObject("price_info"));
        ArrayList<String> supportedCountries = new CountryParser().parse(json);
        return new RepurchaseInfoResponse(priceInfo, supportedCountries);
    }

}
