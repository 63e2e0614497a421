// Stand-in for Google Play services (billing service client): Play services cannot be had here, so
// connect() reports a connection failure (SERVICE_MISSING) to the OnConnectionFailedListeners, on
// the main thread. Only a test's own call to setAvailableForTest(true) makes it connect instead
// (then the ConnectionCallbacks get onConnected).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";
    private static volatile boolean sAvailable;

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private boolean mConnecting;
    private boolean mConnected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * The stub never calls this, since a connection, once made, is never suspended.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            // The API and its options are only logged; the client is built without them.
            Log.i(TAG, "api " + api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mConnectionFailedListeners);
    }

    // For tests only: whether Play services (and so the wallet) can be reached. False unless set.
    public static void setAvailableForTest(boolean available) {
        sAvailable = available;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    // Disconnected before the answer came.
                    return;
                }
                mConnecting = false;
                if (sAvailable) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    Log.i(TAG, "Play services missing: connection failed");
                    for (OnConnectionFailedListener listener : mConnectionFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
