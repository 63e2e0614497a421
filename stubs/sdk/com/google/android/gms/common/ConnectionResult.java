// Stand-in for Google Play services (billing service client): why a GoogleApiClient could not
// connect. Here Play services are missing unless a test says otherwise.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    /**
     * There is no getErrorCode or hasResolution here, unlike Play services.
     */
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
