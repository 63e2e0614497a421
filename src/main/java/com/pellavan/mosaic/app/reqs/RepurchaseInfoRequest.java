/*
 * Sends a GET to projects/repurchase_info with the shared price configuration constant as a
 * parameter. JsonParser maps the reply onto RepurchaseInfoResponse using the class it is given.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.obj.RepurchaseInfoResponse;
import com.pellavan.mosaic.app.parsers.JsonParser;

public class RepurchaseInfoRequest extends MosaicBaseRequest<RepurchaseInfoResponse> {
    public RepurchaseInfoRequest() {
        super(Method.GET, "projects/repurchase_info", new JsonParser<RepurchaseInfoResponse>(RepurchaseInfoResponse.class));
        addParameter("price_configuration", MosaicConstants.priceConfiguration);
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_repurchase_info;
    }
}
