/*
 * Sends a GET to projects/shipping_estimates with no parameters, and LocaleDateMapParser turns the
 * reply into a LocaleMap of dates.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.parsers.LocaleDateMapParser;

import java.util.Date;

public class ShippingEstimates extends MosaicBaseRequest<LocaleMap<Date>> {
    public ShippingEstimates() {
        super(Method.GET, "projects/shipping_estimates", new LocaleDateMapParser());
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_shipping_estimates;
    }
}
