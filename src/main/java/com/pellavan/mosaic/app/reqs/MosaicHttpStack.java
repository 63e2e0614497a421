/*
 * A Volley HurlStack that stamps every connection with the app's User-Agent and version headers.
 * It appends the current CSRF token to POST URLs as authenticity_token. It picks up a new token
 * from any reply's X-Csrf-Token header and stores it in AppIdentity and in the "http" shared
 * preferences. Only the two-argument constructor restores the saved token at start-up.
 */
package com.pellavan.mosaic.app.reqs;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.MosaicRequestWrapper;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.pellavan.mosaic.app.AppIdentity;
import com.pellavan.mosaic.app.MosaicLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

@SuppressWarnings("UnusedDeclaration")
public class MosaicHttpStack extends HurlStack {
    private final AppIdentity mAppIdentity;
    private final Application mApplication;

    public MosaicHttpStack(Application application, AppIdentity appIdentity) {
        mAppIdentity = appIdentity;
        mApplication = application;

        // Restores the token saved by updateCsrfToken, so POSTs after a restart carry it; the
        // value is null if none was ever saved.
        mAppIdentity.setCsrfToken(mApplication.getSharedPreferences("http", Context.MODE_PRIVATE).getString("csrf", null));
    }

    public MosaicHttpStack(Application application, AppIdentity appIdentity, UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
        mAppIdentity = appIdentity;
        mApplication = application;
    }

    public MosaicHttpStack(Application application, AppIdentity appIdentity, UrlRewriter urlRewriter) {
        super(urlRewriter);
        mAppIdentity = appIdentity;
        mApplication = application;
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
                                       Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        String csrfToken = mAppIdentity.getCsrfToken();
        // Only POSTs with a non-empty token are wrapped. The wrapper overrides getUrl, and
        // HurlStack opens its connection to the URL the request reports, so the rewritten URL is
        // the one used.
        if (request.getMethod() == Request.Method.POST && !TextUtils.isEmpty(csrfToken)) {
            request = new MosaicRequestWrapper(request) {
                @Override
                public String getUrl() {
                    Uri uri = Uri.parse(super.getUrl());
                    return MosaicHttpStack.this.rewriteUriWithCsrf(uri).toString();
                }
            };
        }


        HttpResponse httpResponse = super.performRequest(request, additionalHeaders);
        // header values may hold session cookies and tokens, so only names are logged
        for (Header header : httpResponse.getAllHeaders()) {
            MosaicLog.d("http", "Header[%s]", header.getName());
        }

        // If the header repeats, the last value wins. An empty value is ignored, so a blank header
        // never erases the stored token.
        Header csrf = httpResponse.getLastHeader("X-Csrf-Token");
        if (csrf != null && !TextUtils.isEmpty(csrf.getValue())) {
            updateCsrfToken(csrf.getValue());
        }
        return httpResponse;
    }

    public void updateCsrfToken(String newValue) {
        mAppIdentity.setCsrfToken(newValue);
        // commit writes synchronously, so the token is on disk before the response is returned to
        // Volley.
        mApplication.getSharedPreferences("http", Context.MODE_PRIVATE).edit().putString("csrf", newValue).commit();
    }

    /**
     * Appends the token after any existing query parameters; with no token, the URI is returned
     * unchanged.
     */
    public Uri rewriteUriWithCsrf(Uri uri) {
        String csrfToken = mAppIdentity.getCsrfToken();
        if (!TextUtils.isEmpty(csrfToken)) {
            uri = uri.buildUpon().appendQueryParameter("authenticity_token", csrfToken).build();
        }
        return uri;
    }

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        connection.setRequestProperty("User-Agent", mAppIdentity.getUserAgent());
        // Sent in the form "versionName (codeVersion)".
        connection.setRequestProperty("X-Mosaic-Version", mAppIdentity.getVersionName() + " (" + mAppIdentity.codeVersion + ")");
        return connection;
    }
}
