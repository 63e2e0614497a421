/*
 * Sends JSON requests over Volley for subclasses that supply an HTTP method, a path and a Parser.
 * Results come back either asynchronously through a Notifier returned as an Observable, or by
 * blocking on a RequestFuture in sendNow. Parameters from addParameter are merged with the query
 * of the app's base URI. For GET they are moved into the URL; for other methods they are sent as a
 * JSON body. Volley replies go to a callback that parses them and passes values or the error to
 * the Notifier. The Notifier keeps the outcome and replays it to observers that register late, and
 * it also stops the tracker timing that each send starts.
 */
package com.pellavan.mosaic.app.reqs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.Tracker;
import com.pellavan.mosaic.app.obj.MosaicWebError;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.hockeyapp.android.ExceptionHandler;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
public abstract class MosaicBaseRequest<Value> {

    // Maps each supported HTTP verb to Volley's integer method code; mVolleyCode is only read when
    // building an ErrorUpdateAwareJsonRequest, since the POST and array requests choose their
    // method through their constructors.
    protected enum Method {
        GET(Request.Method.GET), DELETE(Request.Method.DELETE), POST(Request.Method.POST), PUT(Request.Method.PUT);

        final int mVolleyCode;

        Method(int volleyCode) {
            mVolleyCode = volleyCode;
        }
    }

    // Each registration method returns the same Observable, so calls can be chained;
    // tellMeEverything accepts a single object that implements both observer interfaces.
    public static interface Observable<Value> {
        Observable<Value> notifyWhenComplete(SuccessObserver<Value> observer);

        Observable<Value> notifyWhenFails(FailureObserver<Value> observer);

        <T extends FailureObserver<Value> & SuccessObserver<Value>> Observable<Value> tellMeEverything(T observer);
    }

    // The object form turns one JSON object into one value; BaseParser derives the array form from
    // it.
    public static interface Parser<Value> {
        Value parse(JSONObject json) throws JSONException;

        List<Value> parse(JSONArray array) throws JSONException;
    }

    private static final String REQUEST_LOG_TAG = "Request";
    // A later addParameter with the same name overwrites the earlier value. buildRequest also
    // writes base-URI query values into this map, and for GET it empties the map after copying it
    // into the URL.
    private final HashMap<String, String> parameters;
    private final Method mMethod;
    private final Parser<Value> mParser;
    private final String mPath;

    protected MosaicBaseRequest(Method method, String path, Parser<Value> parser) {
        mMethod = method;
        mPath = path;
        mParser = parser;

        parameters = new HashMap<String, String>();
        // Seeded here, so client_country is sent with every request unless a subclass overwrites
        // it with addParameter.
        addParameter("client_country", MosaicLocale.getCountry());
    }

    // 30 000 ms, used both as the per-attempt timeout in the retry policy and as the wait limit in
    // sendNow; subclasses may override it.
    protected int getTimeout() {
        return 30 * 1000;
    }

    // Passed to DefaultRetryPolicy as the maximum retry count, so by default a request is
    // attempted at most twice.
    protected int getRetries() {
        return 1;
    }

    // Decides which callback send uses and, for methods other than POST, whether a
    // JsonArrayRequest is built instead of an object request.
    protected boolean expectsArray() {
        return false;
    }

    protected void addParameter(String parameter, String value) {
        parameters.put(parameter, value);
    }

    // Uses the application-wide request queue.
    @SuppressWarnings("UnusedDeclaration")
    public final Observable<Value> send(Context context) {
        return send(context, MosaicApplication.get(context).getRequestQueue());
    }

    // Blocks the calling thread until the reply arrives, fails or getTimeout elapses.
    @SuppressWarnings("UnusedDeclaration")
    public final List<Value> sendNow(Context context) throws InterruptedException, TimeoutException, VolleyError {
        return sendNow(context, MosaicApplication.get(context).getRequestQueue());
    }

    public final List<Value> sendNow(Context context, RequestQueue queue) throws InterruptedException, TimeoutException, VolleyError {
        // The future serves as both success and error listener. Its result is typed Object so that
        // it can receive either a JSONObject or a JSONArray.
        RequestFuture<Object> future = RequestFuture.newFuture();

        JsonRequest<?> request = buildRequest(context, future, future);
        // Links the future to the request, so cancelling the future also cancels the Volley
        // request.
        future.setRequest(request);
        Tracker tracker = MosaicApplication.get(context).getTracker();
        tracker.startTiming(context, Tracker.TimingType.REMOTE_RESOURCE_LOADING, getRequestType());
        startRequest(queue, request);

        List<Value> values = null;
        Object result = null;
        try {
            // An object reply becomes a one-element list and an array reply becomes the parser's
            // list. Any other result leaves values null.
            result = future.get(getTimeout(), TimeUnit.MILLISECONDS);
            if (result instanceof JSONObject) {
                //noinspection unchecked
                values = Collections.singletonList(mParser.parse((JSONObject) result));
            } else if (result instanceof JSONArray) {
                values = mParser.parse((JSONArray) result);
            }
        } catch (ExecutionException e) {
            // A VolleyError cause is rethrown unchanged, so callers see the same error types that
            // async observers get. Any other cause is wrapped, and a missing cause falls through
            // to return null values.
            Throwable throwable = e.getCause();
            if (throwable != null && throwable instanceof VolleyError) {
                throw (VolleyError) throwable;
            } else if (throwable != null) {
                throw new RuntimeException("Unknown Cause of Exception", throwable);
            }
        } catch (JSONException e) {
            // result is non-null here, because only the parse calls throw JSONException and they
            // run after get has assigned it. The raw JSON is re-encoded as UTF-8 so that the
            // ParseError carries the body that failed to parse.
            NetworkResponse response = new NetworkResponse(result.toString().getBytes(Charset.forName("UTF-8")));
            throw new ParseError(response);
        } finally {
            // Runs on success, error and timeout alike, so the timing started above is always
            // closed and flushed.
            tracker.stopTiming(context, Tracker.TimingType.REMOTE_RESOURCE_LOADING, getRequestType());
            tracker.flush(context);
        }

        return values;
    }

    // The returned Notifier lets the caller register observers afterwards. Because the Notifier
    // stores the outcome, observers added after the reply has arrived are still served. The timing
    // is stopped later by the Notifier's finishTracking.
    public final Observable<Value> send(Context context, RequestQueue requestQueue) {
        final Notifier<Value> notifier = new Notifier<Value>(context, getRequestType());
        final Response.Listener<?> listener;
        final Response.ErrorListener error;

        // One callback object is used as both listener and error listener, so success and failure
        // reach the same Notifier.
        if (expectsArray()) {
            final JSONArrayCallback<Value> callback = new JSONArrayCallback<Value>(this, notifier, mParser);
            listener = callback;
            error = callback;
        } else {
            final JSONObjectCallback<Value> callback = new JSONObjectCallback<Value>(this, notifier, mParser);
            listener = callback;
            error = callback;
        }

        JsonRequest<?> jsonEntity = buildRequest(context, listener, error);

        startRequest(requestQueue, jsonEntity);

        Tracker tracker = MosaicApplication.get(context).getTracker();
        tracker.startTiming(context, Tracker.TimingType.REMOTE_RESOURCE_LOADING, getRequestType());
        return notifier;
    }

    private void startRequest(RequestQueue requestQueue, JsonRequest<?> jsonEntity) {
        // the query may carry the access token, so it is left out of the log
        Log.i("MosaicBaseRequest", Uri.parse(jsonEntity.getUrl()).buildUpon().clearQuery().build().toString());
        requestQueue.cancelAll(jsonEntity);
        // With backoff multiplier 1.0, DefaultRetryPolicy grows the timeout by the current timeout
        // on each retry. With the defaults, the first attempt waits 30 000 ms and the retry waits
        // 60 000 ms.
        jsonEntity.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), getRetries(), 1.0F));
        requestQueue.add(jsonEntity);
    }

    // Resolves mPath against the app's base URI and folds that URI's query into parameters. Only
    // names not already set are copied, so values from addParameter win: a base query lang=en with
    // addParameter("lang", "fr") keeps "fr". The query is then stripped, so parameters become the
    // only source of query or body values.
    private JsonRequest<?> buildRequest(Context context, Response.Listener<?> listener, Response.ErrorListener error) {
        final Uri uri = MosaicApplication.get(context).getUriBuilder().path(mPath).build();

        for (String param : uri.getQueryParameterNames()) {
            if (!parameters.containsKey(param)) {
                parameters.put(param, uri.getQueryParameter(param));
            }
        }

        Uri builtUri = uri.buildUpon().clearQuery().build();

        // A prefix match, so any longer path that starts with this one also drops access_token.
        if (mPath.startsWith("/users/retrieve_stored_data")) {
            parameters.remove("access_token");
        }

        if (mMethod == Method.GET) {
            Uri.Builder builder = builtUri.buildUpon();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder = builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            builtUri = builder.build();
            // Emptying the map makes getParametersJson return null, so a GET request carries no
            // body.
            parameters.clear();
        }

        return buildRequest(builtUri, listener, error);
    }

    // POST always gets a JsonObjectRequest with the parameters as its body, whatever expectsArray
    // says. Array requests are built only for other methods and carry no body. All remaining cases
    // use ErrorUpdateAwareJsonRequest, so only those turn error bodies into MosaicWebError.
    private JsonRequest<?> buildRequest(Uri uri, Response.Listener<?> listener, Response.ErrorListener error) {
        JsonRequest<?> jsonRequest;

        if (mMethod == Method.POST) {
            final JSONObject parameters = getParametersJson();

            //noinspection unchecked
            jsonRequest = new JsonObjectRequest(uri.toString(), parameters, (Response.Listener<JSONObject>) listener, error);
        } else if (expectsArray()) {
            jsonRequest = new JsonArrayRequest(String.valueOf(uri), (Response.Listener<JSONArray>) listener, error);
        } else {
            final JSONObject parameters = getParametersJson();

            jsonRequest = new ErrorUpdateAwareJsonRequest(mMethod.mVolleyCode, String.valueOf(uri), parameters, (Response.Listener<JSONObject>) listener, error);
        }

        return jsonRequest;
    }

    // Returns null when there are no parameters, as after a GET build; otherwise it returns one
    // JSON string field per entry. If a put throws, the loop stops and the object holds only the
    // entries added before the failure.
    protected JSONObject getParametersJson() {
        JSONObject parameters = null;
        for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
            if (parameters == null) {
                parameters = new JSONObject();
            }
            try {
                parameters.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                MosaicLog.e(getClass().getSimpleName(), "JSONObject generation failed");
                break;
            }
        }
        return parameters;
    }

    public abstract int getRequestType();

    // Builds a multi-line dump for the log: the message and, when a network response exists, the
    // not-modified flag, the status, the headers and the body decoded with the platform charset.
    private static String toString(VolleyError error) {
        final StringBuilder builder = new StringBuilder("Volley Error");

        builder.append("\nMessage:").append(error.getMessage());
        if (error.networkResponse != null) {
            builder.append("\nNot Modified:").append(error.networkResponse.notModified);
            builder.append("\nStatus Code:").append(error.networkResponse.statusCode);
            builder.append("\nHeaders:\n");
            for (Map.Entry<String, String> entry : error.networkResponse.headers.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue());
            }
            builder.append("\n DATA! \n").append(new String(error.networkResponse.data));
        }

        return String.valueOf(builder);
    }

    // Base for object replies; its error path logs the full error dump and then forwards the error
    // to the Notifier together with the request that produced it.
    private static abstract class Callback<Value, T> implements Response.ErrorListener, Response.Listener<T> {
        protected final Notifier<Value> mNotifier;
        protected final Parser<Value> mParser;
        protected final MosaicBaseRequest<Value> mOriginatingRequest;

        public Callback(MosaicBaseRequest<Value> originatingRequest, Notifier<Value> notifier, Parser<Value> parser) {
            mParser = parser;
            mNotifier = notifier;
            mOriginatingRequest = originatingRequest;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            MosaicLog.e(REQUEST_LOG_TAG, "Error detected \n%s", MosaicBaseRequest.toString(error));
            mNotifier.error(mOriginatingRequest, error);
        }

        @Override
        public abstract void onResponse(T response);
    }

    private static class JSONObjectCallback<Value> extends Callback<Value, JSONObject> {
        public JSONObjectCallback(MosaicBaseRequest<Value> originatingRequest, Notifier<Value> notifier, Parser<Value> parser) {
            super(originatingRequest, notifier, parser);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                mNotifier.completed(mParser.parse(response));
            } catch (JSONException e) {
                ExceptionHandler.saveException(e, null);
                mNotifier.error(mOriginatingRequest, e);

                try {
                    MosaicLog.d(REQUEST_LOG_TAG, "Data was: " + response.toString(4));
                } catch (JSONException e1) {
                    MosaicLog.d(REQUEST_LOG_TAG, "Data was: " + response);
                }
            }
        }
    }

    // Kept separate from Callback, so its error path forwards without logging, and its parse
    // failures are wrapped in ParseError, unlike the object callback's.
    private static class JSONArrayCallback<Value> implements Response.Listener<JSONArray>, Response.ErrorListener {
        protected final Notifier<Value> mNotifier;
        protected final Parser<Value> mParser;
        protected final MosaicBaseRequest<Value> mOriginatingRequest;

        public JSONArrayCallback(MosaicBaseRequest<Value> originatingRequest, Notifier<Value> notifier, Parser<Value> parser) {
            mParser = parser;
            mNotifier = notifier;
            mOriginatingRequest = originatingRequest;
        }

        @Override
        public void onResponse(JSONArray response) {
            try {
                List<Value> values = mParser.parse(response);
                mNotifier.completed(values);
            } catch (JSONException e) {
                ExceptionHandler.saveException(e, null);
                mNotifier.error(mOriginatingRequest, new ParseError(e));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mNotifier.error(mOriginatingRequest, error);
        }
    }

    // Holds a request's outcome so observers get it whether they register before or after the
    // reply. Queued observers are removed as they are called, so each registration is notified at
    // most once. Success drops the queued failure observers, and failure drops the queued success
    // observers.
    protected static final class Notifier<Value> implements Observable<Value> {
        private final LinkedList<SuccessObserver<Value>> mObservers = new LinkedList<SuccessObserver<Value>>();
        private final LinkedList<BulkSuccessObserver<Value>> mBulkObservers = new LinkedList<BulkSuccessObserver<Value>>();
        private final LinkedList<FailureObserver<Value>> mErrorObservers = new LinkedList<FailureObserver<Value>>();
        private boolean mComplete;
        private List<Value> mValues;
        private Pair<? extends MosaicBaseRequest<Value>, Throwable> mIncident;
        private final int mRequestType;
        /**
         * Held weakly, so the notifier does not keep the context reachable; if the context has
         * been collected, the timing is not stopped.
         */
        private final WeakReference<Context> mContext;

        public Notifier(Context context, int typeOfRequest) {
            mContext = new WeakReference<Context>(context);
            mRequestType = typeOfRequest;
        }

        @Override
        public Observable<Value> notifyWhenComplete(SuccessObserver<Value> observer) {
            // When the request has already completed, the observer is called at once with the
            // first value instead of being queued.
            if (mComplete) {
                observer.onComplete(getFirstValue());
            } else {
                mObservers.add(observer);
            }
            return this;
        }

        @Override
        public Observable<Value> notifyWhenFails(FailureObserver<Value> observer) {
            // A failure that has already been recorded is replayed at once to a late observer.
            if (mIncident != null) {
                observer.onFailure(mIncident.first, mIncident.second);
            } else {
                mErrorObservers.add(observer);
            }

            return this;
        }

        /**
         * SuccessObserver sees only element 0, so a three-item array reply yields its first item;
         * an empty or null list yields null.
         */
        private Value getFirstValue() {
            return mValues != null && mValues.size() > 0 ? mValues.get(0) : null;
        }

        @Override
        public <T extends FailureObserver<Value> & SuccessObserver<Value>> Observable<Value> tellMeEverything(T observer) {
            notifyWhenComplete(observer);
            notifyWhenFails(observer);
            return this;
        }

        public void completed(List<Value> responses) {
            finishTracking();
            mValues = responses;
            mErrorObservers.clear();
            mComplete = true;
            notifyAllCompleted();
        }

        /**
         * Wrapped in a singleton list so that getFirstValue and bulk observers see the same shape
         * as a list reply.
         */
        public void completed(Value response) {
            finishTracking();
            mComplete = true;

            mValues = Collections.singletonList(response);

            notifyAllCompleted();

            mErrorObservers.clear();
        }

        public void error(MosaicBaseRequest<Value> originatingRequest, Throwable error) {
            finishTracking();
            // Recorded before the notifications, so a failure observer registered from inside a
            // callback is answered directly instead of being queued after the queue has drained.
            mIncident = Pair.create(originatingRequest, error);
            notifyAllError();
            mObservers.clear();
        }

        private void finishTracking() {
            final Context context = this.mContext.get();
            if (context != null) {
                final Tracker tracker = MosaicApplication.get(context).getTracker();
                tracker.stopTiming(context, Tracker.TimingType.REMOTE_RESOURCE_LOADING, mRequestType);
                tracker.flush(context);
                // Clearing the reference makes later calls no-ops, so the timing is stopped and
                // flushed at most once.
                mContext.clear();
            }
        }

        private void notifyAllCompleted() {
            // Each observer is removed before it is called; one added during these calls sees
            // mComplete already set and is answered directly.
            while (!mObservers.isEmpty()) {
                mObservers.removeFirst().onComplete(getFirstValue());
            }

            while (!mBulkObservers.isEmpty()) {
                mBulkObservers.removeFirst().onComplete(mValues);
            }
        }

        private void notifyAllError() {
            while (!mErrorObservers.isEmpty()) {
                mErrorObservers.removeFirst().onFailure(mIncident.first, mIncident.second);
            }
        }
    }

    // A JSON object request that turns a reply carrying a non-null "error" field into a
    // MosaicWebError, on both the success and the error path.
    private static class ErrorUpdateAwareJsonRequest extends JsonObjectRequest {
        public ErrorUpdateAwareJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        // Volley hands a non-2xx reply to this error path only, so its body is read here too.
        // Any other error, or a body without "error", is passed on unchanged.
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // A body that is not valid JSON makes the parse return a ParseError, which is not a
            // MosaicWebError, so the original error is returned.
            VolleyError parsed = volleyError.networkResponse != null ? parseNetworkResponse(volleyError.networkResponse).error : null;
            return parsed instanceof MosaicWebError ? parsed : volleyError;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> originalJsonObjectResponse = super.parseNetworkResponse(response);

            // All three conditions must hold: the body parsed, "error" is present and not JSON
            // null, and the status is not exactly 200. A 422 with {"error":"bad"} becomes a
            // MosaicWebError with message "bad", while a 200 carrying "error" is still delivered
            // as success.
            if (originalJsonObjectResponse.result != null && !originalJsonObjectResponse.result.isNull("error") && response.statusCode != HttpStatus.SC_OK) {
                String message = originalJsonObjectResponse.result.optString("error");
                originalJsonObjectResponse = Response.error(new MosaicWebError(response, message, originalJsonObjectResponse.result));
            }

            return originalJsonObjectResponse;
        }
    }

    public static interface SuccessObserver<Value> {
        void onComplete(Value response);
    }

    // Subclasses implement only the object form. The array form parses the elements in order, and
    // an element that is not an object throws and aborts the whole list.
    public static abstract class BaseParser<Value> implements Parser<Value> {
        @Override
        public List<Value> parse(JSONArray array) throws JSONException {
            List<Value> values = new ArrayList<Value>();
            int length = array.length();
            for (int i = 0; i < length; ++i) {
                values.add(parse(array.getJSONObject(i)));
            }
            return values;
        }
    }

    public static interface BulkSuccessObserver<Value> {
        void onComplete(List<Value> response);
    }

    // error can be a VolleyError, a MosaicWebError, a ParseError, or the bare JSONException from
    // an object parse failure.
    public static interface FailureObserver<Value> {
        void onFailure(MosaicBaseRequest<Value> originatingRequest, Throwable error);
    }
}
