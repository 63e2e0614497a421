// Stand-in for the Leanplum SDK (A/B testing and messaging service): no server is reached. start()
// answers at once: it runs the variables-changed handlers, then the start handlers with
// success=false, posted on the main thread, every time it is called. Events are only logged.
package com.leanplum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Leanplum {
    private static final String TAG = "Leanplum";

    // Copy-on-write lists: a handler may remove itself while the handlers are being run.
    private static final List<StartCallback> sStartHandlers = new CopyOnWriteArrayList<StartCallback>();
    private static final List<VariablesChangedCallback> sVariablesChangedHandlers =
            new CopyOnWriteArrayList<VariablesChangedCallback>();

    private Leanplum() {
    }

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        Log.i(TAG, "app id " + appId + " (production)");
    }

    public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
        Log.i(TAG, "app id " + appId + " (development)");
    }

    public static void setDeviceIdMode(LeanplumDeviceIdMode mode) {
        Log.i(TAG, "device id mode " + mode);
    }

    public static void addStartResponseHandler(StartCallback handler) {
        sStartHandlers.add(handler);
    }

    public static void removeStartResponseHandler(StartCallback handler) {
        sStartHandlers.remove(handler);
    }

    /**
     * In this stub a handler added after start() has answered is not run until start() is called
     * again, whereas the Leanplum SDK runs it at once when variables have already been received.
     */
    public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
        sVariablesChangedHandlers.add(handler);
    }

    public static void start(Context context, Map<String, ?> userAttributes) {
        Log.i(TAG, "start " + userAttributes + " (no server: the start fails)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Variables keep the values they have in the app: nothing was received.
                for (VariablesChangedCallback handler : sVariablesChangedHandlers) {
                    handler.variablesChanged();
                }
                for (StartCallback handler : sStartHandlers) {
                    handler.onResponse(false);
                }
            }
        });
    }

    public static void track(String event, Map<String, ?> params) {
        Log.i(TAG, "track " + event + " " + params);
    }
}
