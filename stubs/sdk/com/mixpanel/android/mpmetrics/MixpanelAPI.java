// Stand-in for the Mixpanel SDK (analytics service): nothing is sent. Each event is written to the
// log (android.util.Log) with the identified id and the super properties merged in.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MixpanelAPI {
    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();

    private String mDistinctId;
    private final JSONObject mSuperProperties = new JSONObject();

    private MixpanelAPI() {
    }

    // One instance per project token, as the app keeps the one it got in init.
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            sInstances.put(token, instance);
        }
        return instance;
    }

    public synchronized void identify(String distinctId) {
        mDistinctId = distinctId;
    }

    /**
     * Super properties live only in this instance's memory here, whereas the Mixpanel SDK stores
     * them so they last across app launches.
     */
    public synchronized void registerSuperProperties(JSONObject superProperties) {
        try {
            for (Iterator<String> keys = superProperties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mSuperProperties.put(key, superProperties.get(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "super properties not registered", e);
        }
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            for (Iterator<String> keys = mSuperProperties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.put(key, mSuperProperties.get(key));
            }
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    event.put(key, properties.get(key));
                }
            }
            // Before identify() is called, mDistinctId is null, and JSONObject.put with a null
            // value removes the key, so the logged event has no distinct_id at all; the Mixpanel
            // SDK uses an anonymous id it generates itself.
            event.put("distinct_id", mDistinctId);
        } catch (JSONException e) {
            Log.w(TAG, "event properties incomplete", e);
        }
        Log.i(TAG, "track " + eventName + " " + event);
    }

    public void flush() {
        Log.i(TAG, "flush (nothing to send)");
    }
}
