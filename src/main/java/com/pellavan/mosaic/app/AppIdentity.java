/*
 * Gathers this installation's identity once, in the constructor: the package version code and
 * name, a random id kept in private preferences, and a User-Agent built from them. Only the CSRF
 * token changes afterwards.
 */
package com.pellavan.mosaic.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Who this installation is: its install id, the app version it runs and the CSRF token the server
 * last handed it.
 */
public class AppIdentity {
    private static final String PREFERENCES = "identity";
    private static final String DEVICE_ID = "device_id";

    public int codeVersion;

    private final String mVersionName;
    private final String mDeviceId;
    private final String mUserAgent;
    /**
     * volatile, so a token set on one thread is seen by readers on other threads. It is null until
     * the first setCsrfToken.
     */
    private volatile String mCsrfToken;

    public AppIdentity(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MosaicLog.e("AppIdentity", "Own package not found", e);
        }
        // If the app's own package cannot be looked up, the version code falls back to 0 and the
        // name to null. The User-Agent then reads "Mosaic/null".
        codeVersion = info != null ? info.versionCode : 0;
        mVersionName = info != null ? info.versionName : null;

        // The id is made once per installation and kept until the app's data is cleared.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is stored before the constructor returns.
            prefs.edit().putString(DEVICE_ID, deviceId).commit();
        }
        mDeviceId = deviceId;

        mUserAgent = "Mosaic/" + mVersionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getCsrfToken() {
        return mCsrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        mCsrfToken = csrfToken;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getVersionName() {
        return mVersionName;
    }
}
