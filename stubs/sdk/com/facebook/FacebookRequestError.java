// Stand-in for the Facebook SDK 3.x (sign-in service): the error of a failed graph request (no open
// session, or a path that the stand-in's graph does not hold).
package com.facebook;

public class FacebookRequestError {
    /**
     * The SDK's error also has getErrorMessage and error codes; this one only prints its message.
     */
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mErrorMessage;
    }
}
