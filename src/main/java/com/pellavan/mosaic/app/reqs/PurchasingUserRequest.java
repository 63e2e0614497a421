/*
 * Sends a POST with caller-supplied form parameters to users/store_user_who_didnt_purchase and
 * records any failure with the app tracker and the log. The URL comes from the current
 * environment's URI, built with a flag telling getUri whether that environment is PRODUCTION.
 * Network errors go to the error listener. Successful bodies are decoded with the charset from the
 * response headers and parsed as JSON, then deliverResponse checks for a status of "OK". Nothing
 * is sent until submit adds the request to the app's request queue.
 */
package com.pellavan.mosaic.app.reqs;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pellavan.mosaic.app.MosaicApplication;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasingUserRequest extends Request<JSONObject> {

    private static final String TAG = "PurchasingUserRequest";

    /**
     * Kept so the callbacks can reach MosaicApplication for the tracker and the queue.
     */
    private Context appContext;

    /**
     * Used both as the POST body and as the properties of every tracking event.
     */
    private Map<String, String> parameters;

    public PurchasingUserRequest(final Context appContext, final Map<String, String> parameters) {
        super(
                Request.Method.POST,
                MosaicApplication
                        .get(appContext)
                        .getEnvironment().getUri(
                                MosaicApplication
                                        .get(appContext)
                                        .getEnvironment() == Environment.PRODUCTION)
                        .buildUpon()
                        .appendPath("users")
                        .appendPath("store_user_who_didnt_purchase")
                        .build().toString(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures are tracked with the same parameters that were sent.
                        MosaicApplication.get(appContext).getTracker()
                                .track(appContext, "User marketing info request failure", parameters);
                        Log.i(TAG, "failed error="+volleyError.toString());
                    }
                }
        );

        this.appContext = appContext;
        this.parameters = parameters;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes this map as the POST body.
        return parameters;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset reads the charset from Content-Type; without one, Volley falls back to
            // its default.
            String jsonString =  new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // A missing status, or any value other than exactly "OK", is tracked as a response
            // error.
            if(response.has("status") && response.getString("status").equals("OK")) {
                Log.i(TAG, "success status="+response.optString("status"));
            } else {
                MosaicApplication.get(appContext).getTracker()
                        .track(appContext, "User marketing info response error",
                                parameters);
                Log.i(TAG, "failed status="+response.optString("status"));
            }
        } catch(JSONException je) {
            // Tracked separately from a bad status so the two cases can be told apart.
            MosaicApplication.get(appContext).getTracker()
                    .track(appContext, "User marketing info parse error",
                            parameters);
            Log.i(TAG, "failed e="+je.getMessage());
        }
    }

    public void submit() {
        // The request must be submitted this way to run; constructing it alone sends nothing.
        MosaicApplication.get(appContext).getRequestQueue().add(this);
    }
}
