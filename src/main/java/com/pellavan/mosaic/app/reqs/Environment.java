/*
 * Maps each deployment environment to a host name and builds a base Uri for it, using https only
 * for PRODUCTION unless the caller picks the scheme.
 */
package com.pellavan.mosaic.app.reqs;

import android.net.Uri;

public enum Environment {

    DEVELOPMENT("staging.service.example"),
    STAGING("staging.service.example"),
    QA("qa.service.example"),
    PRODUCTION("api.service.example");

    Environment(String host) {
        setHost(host);
    }

    private String host;

    /**
     * Enum constants are single shared instances, so setHost changes the host for every later
     * getUri call on that constant.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public Uri getUri() {
        return getUri(this == PRODUCTION);
    }

    public Uri getUri(boolean secure) {
        return new Uri.Builder()
                .scheme(secure ? "https" : "http")
                .encodedAuthority(host)
                .build();
    }
}
