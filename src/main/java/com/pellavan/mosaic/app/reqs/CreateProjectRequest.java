/*
 * Builds a GET to projects/new.json that sends the price configuration held in MosaicConstants and
 * parses the reply into an AllInOneResponse with the generic JSON parser.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.parsers.JsonParser;

public class CreateProjectRequest extends MosaicBaseRequest<AllInOneResponse> {

    public CreateProjectRequest() {
        super(Method.GET, "projects/new.json",
                new JsonParser<AllInOneResponse>(AllInOneResponse.class));
        addParameter("price_configuration", MosaicConstants.priceConfiguration);
    }

    @Override
    public int getRequestType() {
        // Resource id that tags the kind of this request.
        return R.id.request_type_create_project;
    }
}
