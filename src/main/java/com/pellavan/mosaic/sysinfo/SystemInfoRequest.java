/*
 * A Volley POST to the environment's system_info path, with the parameter map as the form body,
 * submitted by SysInfoService. Transport failures and unparseable replies reach the error
 * listener, which restarts the service with the next backoff delay. Any parsed JSON reply is
 * tracked as SYSINFO SUCCESS or SYSINFO FATAL and then stops the service without retrying.
 */
package com.pellavan.mosaic.sysinfo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.reqs.Environment;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoRequest extends Request<JSONObject> {
	private static final String TAG = "SystemInfoRequest";
	private RequestQueue queue;
	private HashMap<String,String> parameters;
	private Context appContext;
	
	/**
	 * One day in milliseconds, 86,400,000; SysInfoService caps each retry delay at this value.
	 */
	public static final long END_BACKOFF = 24*60*60*1000;
	
	public SystemInfoRequest(final Context appContext, final HashMap<String,String> parameters, final long lastDelay) {
		// The URI builder is told whether the current environment is PRODUCTION, and system_info
		// is appended as the final path segment.
		super(Request.Method.POST, MosaicApplication.get(appContext).getEnvironment().getUri(MosaicApplication.get(appContext).getEnvironment() == Environment.PRODUCTION).buildUpon()
				.appendPath("system_info").build().toString(), new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				Log.i(TAG, "failed error="+e.getMessage());
				// lastDelay is the wait this attempt used, so the restarted service waits twice as
				// long; the stop ends the running service before the new start.
				Intent i = SysInfoService.createIntent(appContext, parameters, lastDelay);
				appContext.stopService(i);
				appContext.startService(i);
			}
		});
		this.appContext = appContext;
		// Every request, retries included, goes on the application's one queue.
		this.queue = MosaicApplication.get(appContext).getRequestQueue();
		this.parameters = parameters;
	}
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley encodes this map as the URL-encoded POST body.
		return parameters;
	}
	
	public void submit() {
		this.queue.add(this);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A ParseError result goes to the error listener, so a garbled reply is retried like a
            // network failure.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		try {
			// Only a status equal to OK counts as success. A missing or different status is
			// tracked as fatal and, like a JSONException below, is not retried.
			if(response.has("status") && response.getString("status").equals("OK")) {
				MosaicApplication.get(appContext).getTracker().track(appContext, "SYSINFO SUCCESS", parameters);
				Log.i(TAG, "success status="+response.optString("status"));
			}
			else {
				MosaicApplication.get(appContext).getTracker().track(appContext, "SYSINFO FATAL", parameters);
				Log.i(TAG, "failed status="+response.optString("status"));
			}
		} catch (JSONException e) {
			MosaicApplication.get(appContext).getTracker().track(appContext, "SYSINFO FATAL", parameters);
			Log.i(TAG, "failed e="+e.getMessage());
		}
		Intent i = SysInfoService.createIntent(appContext);
		appContext.stopService(i);
	}
	
}
