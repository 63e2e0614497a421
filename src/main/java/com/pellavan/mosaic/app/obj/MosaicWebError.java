/*
 * A Volley error from the web layer that can carry its own message and a JSON body besides the
 * network response. Java serialization swaps it for a Surrogate that holds plain copies of the
 * response fields and the body as text. Reading a Surrogate back rebuilds a MosaicWebError with
 * the same message and stack trace.
 */
package com.pellavan.mosaic.app.obj;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MosaicWebError extends VolleyError implements UserFacingMessage, Serializable {
    private String mMessage;
    public final JSONObject mBody;
    private static final long serialVersionUID = 1L;

    public MosaicWebError(NetworkResponse response, String message) {
        this(response, message, null);
    }

    public MosaicWebError(NetworkResponse response, String message, JSONObject body) {
        super(response);
        mMessage = message;
        mBody = body;
    }

    @Override
    public String getMessage() {
        // A null or empty message falls back to the message from VolleyError.
        return TextUtils.isEmpty(mMessage) ? super.getMessage() : mMessage;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new Surrogate(this);
    }

    protected static class Surrogate extends Exception implements Serializable {
        private byte[] data;
        private Map<String, String> headers;
        private int code;
        private boolean notModified;
        // The body as JSON text: a JSONObject is not Serializable.
        private String mJSON;
        private static final long serialVersionUID = 1L;

        public Surrogate() {
            super();
        }

        public Surrogate(MosaicWebError error) {
            super(error.getMessage());
            // Without a network response these fields keep their defaults, so readResolve rebuilds
            // a response with status 0 and null data and headers.
            if (error.networkResponse != null) {
                NetworkResponse response = error.networkResponse;
                data = response.data;
                headers = response.headers;
                code = response.statusCode;
                notModified = response.notModified;
            }
            mJSON = error.mBody == null ? null : error.mBody.toString();
            // The stack trace is copied both ways, so the rebuilt error still points at where the
            // original was thrown.
            setStackTrace(error.getStackTrace());
        }

        private Object readResolve() throws ObjectStreamException {
            JSONObject body;
            try {
                // Rebuilds the body from its text; text that no longer parses stops
                // deserialization with InvalidObjectException.
                body = mJSON == null ? null : new JSONObject(mJSON);
            } catch (JSONException e) {
                throw new InvalidObjectException(e.getMessage());
            }
            MosaicWebError error = new MosaicWebError(new NetworkResponse(code, data, headers, notModified),
                    getMessage(), body);
            error.setStackTrace(getStackTrace());
            return error;
        }
    }
}
