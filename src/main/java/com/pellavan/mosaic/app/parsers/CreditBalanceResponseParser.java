/*
 * Builds a CreditBalanceResponse from three required longs, "new_balance", "existing_balance" and
 * "balance", passed in that order; any missing or non-numeric field throws JSONException.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.CreditBalanceResponse;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditBalanceResponseParser extends
        MosaicBaseRequest.BaseParser<CreditBalanceResponse> {

    @Override
    public CreditBalanceResponse parse(JSONObject response)
            throws JSONException {
        return new CreditBalanceResponse(response.getLong("new_balance"),
                response.getLong("existing_balance"),
                response.getLong("balance"));
    }

}
