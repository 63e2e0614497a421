/*
 * Builds one AllInOneResponse from a combined payload by handing each section to its own parser:
 * project, price info, per-country estimated delivery dates, user, supported countries and
 * optional forced-update details. Any sub-parser's JSONException propagates, so one bad section
 * fails the whole response.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.AllInOneResponse;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.Project;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.obj.VersionUpdateDetails;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInOneResponseParser extends MosaicBaseRequest.BaseParser<AllInOneResponse> {

    @Override
    public AllInOneResponse parse(JSONObject jsonAllInOne)
            throws JSONException {
        Project project = new ProjectParser().parse(jsonAllInOne.getJSONObject("project"));
        PriceInfo priceInfo = new PriceInfoParser().parse(jsonAllInOne.getJSONObject("price_info"));

        LocaleDateMapParser parser = new LocaleDateMapParser();
        LocaleMap<Date> intlEstimatedDeliveryDate = parser.parse(jsonAllInOne.getJSONObject("intl_estimated_delivery_at"));

        User user = new UserParser().parse(jsonAllInOne.getJSONObject("user"));
        // CountryParser and VersionUpdateDetailsParser read their keys from the top-level object
        // itself rather than from a nested section.
        ArrayList<String> supportedCountries = new CountryParser().parse(jsonAllInOne);
        VersionUpdateDetails updateDetails = new VersionUpdateDetailsParser().parse(jsonAllInOne);

        return new AllInOneResponse(project, priceInfo, intlEstimatedDeliveryDate, user, supportedCountries, updateDetails);
    }

}
