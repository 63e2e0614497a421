/*
 * Fans every analytics call out to a fixed array of providers, which the constructor creates and
 * initializes once and which are always called in the same order. Events pass straight through.
 * trackUnique filters repeats with a set that lives as long as the process, and startTiming pairs
 * with stopTiming through a map of start times keyed by timing type and resource id. Each
 * collection is guarded by its own lock, and provider calls happen outside those locks.
 */
package com.pellavan.mosaic.app;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;

import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends sessions, events, purchases and timings to every metrics provider (Leanplum and
 * Mixpanel).
 */
public class Tracker {

    public enum TimingType {
        REMOTE_RESOURCE_LOADING
    }

    /**
     * One analytics service. init is called once, before anything else.
     */
    public abstract static class MetricsProvider {
        public abstract void init(Context context, AppIdentity id);

        public void startSession(Activity activity) {
        }

        public abstract void trackEvent(Context context, String eventName, Map<String, ? extends Object> params);

        public abstract void trackTransaction(Context context, String name, Currency currency,
                PurchaseMosaicRequest.Order order, OrderReceipt receipt);

        public abstract void trackTiming(Context context, TimingType type, String name, long elapsedMilliseconds);

        public void flush(Context context) {
        }

        /**
         * Copies the params one entry at a time. JSONObject.put throws JSONException for a null
         * key or a non-finite number, and that exception passes to the calling provider.
         */
        protected JSONObject convertMapToJSONObject(Map<String, ? extends Object> params) throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, ? extends Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json;
        }
    }

    private final MetricsProvider[] mProviders;
    private final Set<String> mUniqueEvents = new HashSet<String>();
    private final Map<String, Long> mTimings = new HashMap<String, Long>();

    public Tracker(Context context, AppIdentity identity) {
        // Both providers are constructed first and then initialized in array order. Nothing else
        // may reach a provider before this loop finishes.
        mProviders = new MetricsProvider[] { new LeanplumProvider(), new MixPanelMetricsProvider() };
        for (MetricsProvider provider : mProviders) {
            provider.init(context, identity);
        }
    }

    public void startSession(Activity activity) {
        for (MetricsProvider provider : mProviders) {
            provider.startSession(activity);
        }
    }

    public void track(Context context, String eventName) {
        // Passes an empty map rather than null, so providers can iterate the params directly.
        track(context, eventName, Collections.<String, String>emptyMap());
    }

    /**
     * @param keyValues property names and values, alternating: "user", "new", "quantity", "2"
     */
    public void track(Context context, String eventName, String... keyValues) {
        Map<String, String> params = new HashMap<String, String>();
        // Pairs are read only while a value follows its key, so a trailing key on its own is
        // dropped: ("a", "1", "b") gives {a=1}. A repeated key keeps its later value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        track(context, eventName, params);
    }

    public void track(Context context, String eventName, Map<String, ? extends Object> params) {
        for (MetricsProvider provider : mProviders) {
            provider.trackEvent(context, eventName, params);
        }
    }

    /**
     * Tracks the event the first time only in this process.
     */
    public void trackUnique(Context context, String eventName) {
        boolean first;
        // Set.add returns false for a name already present, so only the first caller, on any
        // thread, sees true; the event is tracked after the lock is released.
        synchronized (mUniqueEvents) {
            first = mUniqueEvents.add(eventName);
        }
        if (first) {
            track(context, eventName);
        }
    }

    public void trackPurchase(Context context, Currency currency, PurchaseMosaicRequest.Order order,
            OrderReceipt receipt) {
        for (MetricsProvider provider : mProviders) {
            provider.trackTransaction(context, "Purchase", currency, order, receipt);
        }
    }

    /**
     * Starts the clock for one kind of work, named by a resource id (such as a request type).
     */
    public void startTiming(Context context, TimingType type, int id) {
        synchronized (mTimings) {
            // The key is the type name followed by the id, so REMOTE_RESOURCE_LOADING with 7 gives
            // "REMOTE_RESOURCE_LOADING7". Starting the same key again before a stop overwrites the
            // earlier start time.
            mTimings.put(type.name() + id, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Reports the time since the matching startTiming; without one, nothing is reported.
     */
    public void stopTiming(Context context, TimingType type, int id) {
        Long start;
        synchronized (mTimings) {
            // The start is removed rather than read, so a second stop for the same start reports
            // nothing.
            start = mTimings.remove(type.name() + id);
        }
        if (start != null) {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // the difference is a true duration.
            long elapsed = SystemClock.elapsedRealtime() - start;
            // The reported name is the id's resource entry name, so the id must be a real
            // resource; otherwise getResourceEntryName throws.
            String name = context.getResources().getResourceEntryName(id);
            for (MetricsProvider provider : mProviders) {
                provider.trackTiming(context, type, name, elapsed);
            }
        }
    }

    public void flush(Context context) {
        for (MetricsProvider provider : mProviders) {
            provider.flush(context);
        }
    }
}
