// Stand-in for the Facebook SDK 3.x (sign-in service): a graph request. No server is reached: the
// path and parameters are resolved against the in-memory graph (FakeGraph) and the callback runs
// on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request {
    private final Session mSession;
    private final String mGraphPath;
    private Bundle mParameters;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * httpMethod is ignored, unlike the SDK; every request is answered as a read from FakeGraph.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
        mCallback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, HttpMethod.GET, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject graphObject = response.getGraphObject();
                callback.onCompleted(graphObject != null ? graphObject.cast(GraphUser.class) : null, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /**
     * The SDK sends one batch over the network and returns a RequestAsyncTask. This returns
     * nothing and answers each request in its own post to the main thread, in the order given.
     */
    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Response response;
                    if (request.mSession == null || !request.mSession.isOpened()) {
                        response = new Response(null, new FacebookRequestError("no open session"));
                    } else {
                        response = FakeGraph.resolve(request.mGraphPath, request.mParameters);
                    }
                    if (request.mCallback != null) {
                        request.mCallback.onCompleted(response);
                    }
                }
            });
        }
    }
}
