/*
 * A standalone Volley GET to users/retrieve_order_status under the app's base URI. It parses the
 * orders, addresses and email into an OrderStatusesResponse and stamps each address with the
 * newest modification time among its orders. submit enqueues it on the application queue. Any
 * failure while parsing is reported to the error listener as a generic VolleyError.
 */
package com.pellavan.mosaic.app.reqs;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.OrderStatusesResponse;
import com.pellavan.mosaic.app.parsers.AddressRecordParser;
import com.pellavan.mosaic.app.parsers.OrderReceiptParser;
import com.pellavan.mosaic.database.AddressRecord;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class OrderStatusesRequest extends Request<OrderStatusesResponse> {
    private Context context;
    private Response.Listener<OrderStatusesResponse> successListener;

    public OrderStatusesRequest(Context context, Response.Listener<OrderStatusesResponse> successListener, Response.ErrorListener errorListener) {
        // Extends Request directly instead of MosaicBaseRequest, so no client_country parameter or
        // custom retry policy is added. appendPath adds segments to the base builder's path and
        // keeps any query that builder already carries.
        super(Request.Method.GET, MosaicApplication.get(context).getUriBuilder().appendPath("users").appendPath("retrieve_order_status").build().toString(), errorListener);
        this.context = context;
        this.successListener = successListener;
    }

    public void submit() {
        MosaicApplication.get(context).getRequestQueue().add(this);
    }

    @Override
    protected Response<OrderStatusesResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in Content-Type, falling back to Volley's default
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject parentObject = new JSONObject(jsonString);
            List<OrderReceipt> orders = new OrderReceiptParser().parse(parentObject.getJSONArray("orders"));
            List<AddressRecord> addresses = new AddressRecordParser().parse(parentObject.getJSONArray("addresses"));
            String email = parentObject.getString("email");

            // add the latest modified time to each address
            for (OrderReceipt order : orders) {
                // Stops at the first address whose id matches the order. With two orders for one
                // address, timed t1 before t2, the address ends with t2 whichever order comes
                // first, because only a later time replaces the current one.
                for (AddressRecord address : addresses) {
                    if (address.getMosaicAddressId() == order.getAddressId()) {
                        if (address.getLastModified() == null || address.getLastModified().before(order.getLastModified())) {
                            address.setLastModified(order.getLastModified());
                        }
                        break;
                    }
                }
            }

            // The cache entry is taken from the response headers, so Volley's caching applies to
            // this reply.
            return Response.success(new OrderStatusesResponse(orders, addresses, email), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            MosaicLog.e("Order Statuses Request", "Unable to parse JSON response", e);
        }

        return Response.error(new VolleyError("Unknown response type"));
    }

    @Override
    protected void deliverResponse(OrderStatusesResponse response) {
        // With no success listener, a parsed response is dropped.
        if (successListener != null) {
            successListener.onResponse(response);
        }
    }
}
