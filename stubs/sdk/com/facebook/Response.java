// Stand-in for the Facebook SDK 3.x (sign-in service): the answer to a graph request, read from the
// stand-in's in-memory graph (FakeGraph). Either the graph object or the error is set.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Unlike the SDK's Response, this one has no getGraphObjectAs or getRequest.
 */
public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(GraphObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
