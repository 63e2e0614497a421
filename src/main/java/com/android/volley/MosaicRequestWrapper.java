/*
 * Lets a subclass change single properties of a Volley request while the queue handles the wrapper
 * as if it were the request. The constructor copies the wrapped request's method, URL, error
 * listener and retry policy into the base class. Each override then reads from, or delivers to,
 * the wrapped request at the moment it is called. Parsing and delivery stay with the wrapped
 * request, so its own listeners receive the result.
 */
package com.android.volley;

import java.util.Map;

/**
 * Wraps a request so that a subclass can change what the network stack reads from it (for
 * example its URL). Everything is handed on to the wrapped request. It lives in Volley's package
 * to reach the request's protected members.
 */
public class MosaicRequestWrapper<T> extends Request<T> {
    /**
     * Never null after construction, because the constructor dereferences it first and a null
     * request throws there.
     */
    private final Request<T> mRequest;

    public MosaicRequestWrapper(Request<T> request) {
        super(request.getMethod(), request.getUrl(), request.getErrorListener());
        mRequest = request;
        // getTimeoutMs() is final and reads the retry policy, so the wrapped one is shared.
        setRetryPolicy(request.getRetryPolicy());
    }

    @Override
    public int getMethod() {
        return mRequest.getMethod();
    }

    @Override
    public String getUrl() {
        return mRequest.getUrl();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mRequest.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return mRequest.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mRequest.getBody();
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getPostBodyContentType() {
        return mRequest.getPostBodyContentType();
    }

    @SuppressWarnings("deprecation")
    @Override
    public byte[] getPostBody() throws AuthFailureError {
        return mRequest.getPostBody();
    }

    @Override
    public Priority getPriority() {
        return mRequest.getPriority();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Reaches the wrapped request's protected parser, which sharing its package allows. The
        // response keeps the wrapped request's type T.
        return mRequest.parseNetworkResponse(response);
    }

    @Override
    protected void deliverResponse(T response) {
        mRequest.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mRequest.deliverError(error);
    }
}
