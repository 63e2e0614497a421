/*
 * A BroadcastReceiver that tracks whether it is registered and can carry that across recreation.
 * Callers pass an IntentFilter, call init from onCreate with the saved bundle, and call
 * onSaveInstanceState when saving. The bundle key is built from the filter's actions, so two
 * receivers with the same actions share one key. mReceiving makes register and unregister
 * idempotent, so neither registers twice nor unregisters an unregistered receiver.
 */
package com.pellavan.mosaic.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Iterator;

public abstract class SmartBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_FORMAT =
            "com.pellavan.mosaic.app.SmartBroadcastReceiver:filter-%s";

    final IntentFilter mFilter;
    private boolean mReceiving;

    public SmartBroadcastReceiver(IntentFilter filter) {
        mFilter = filter;
    }

    public void init(
            Context context,
            Bundle savedInstanceState) {
        // Restore the registration state saved under a key built from the filter's actions.
        if (savedInstanceState == null) {
            register(context);
        } else {
            // A bundle without this key defaults to true, so the receiver registers.
            boolean shouldBe = savedInstanceState.getBoolean(getKey(mFilter), true);
            if (shouldBe) {
                register(context);
            } else {
                unregister(context);
            }
        }
    }

    public void register(Context context) {
        if (!mReceiving) {
            context.registerReceiver(this, mFilter);
            mReceiving = true;
        }
    }

    public void unregister(Context context) {
        if (mReceiving) {
            context.unregisterReceiver(this);
            mReceiving = false;
        }
    }

    public boolean isReceiving() {
        return mReceiving;
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean(getKey(mFilter), mReceiving);
    }

    /**
     * Joins the actions with commas in the filter's iteration order, so actions A and B give a key
     * ending in filter-A,B.
     */
    private static final String getKey(IntentFilter filter) {
        Iterator<String> actions = filter.actionsIterator();
        StringBuilder builder = new StringBuilder();
        while (actions.hasNext()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(actions.next());
        }
        return String.format(EXTRA_FORMAT, builder);
    }
}
