/*
 * Action names and helpers that services use to report outcomes by broadcast. fireError and
 * fireSuccess send an intent limited to this app's package, carrying the service's original intent
 * under EXTRA_SOURCE and, for errors, the Throwable under EXTRA_ISSUE. Receivers can register with
 * SUGGESTED_FILTER to get all three actions.
 */
package com.pellavan.mosaic.app;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;

public class ServiceUtils {
    public static final String ACTION_ERROR =
            "com.pellavan.mosaic.action.SERVICE_ERROR";

    public static final String ACTION_PROGRESS =
            "com.pellavan.mosaic.action.SERVICE_PROGRESS";

    public static final String ACTION_SUCCESS =
            "com.pellavan.mosaic.action.SERVICE_SUCCESS";

    public static final String EXTRA_SOURCE =
            "com.pellavan.mosaic.extra.source";

    public static final String EXTRA_ISSUE =
            "com.pellavan.mosaic.extra.issue";

    /**
     * One shared filter instance; its three actions are added once, when the class loads.
     */
    public static final IntentFilter SUGGESTED_FILTER = new IntentFilter();

    static {
        SUGGESTED_FILTER.addAction(ACTION_ERROR);
        SUGGESTED_FILTER.addAction(ACTION_SUCCESS);
        SUGGESTED_FILTER.addAction(ACTION_PROGRESS);
    }

    public static void fireError(
            Service service,
            Intent intent,
            Throwable error) {
        Intent broadcast = new Intent(ACTION_ERROR);
        // Setting the package keeps the broadcast to receivers inside this app.
        broadcast.setPackage(service.getPackageName());
        broadcast.putExtra(EXTRA_SOURCE, intent);
        // The Throwable travels as a Serializable extra.
        broadcast.putExtra(EXTRA_ISSUE, error);
        service.sendBroadcast(broadcast);
    }

    public static void fireSuccess(Service service, Intent intent) {
        Intent broadcast = new Intent(ACTION_SUCCESS);
        broadcast.setPackage(service.getPackageName());
        broadcast.putExtra(EXTRA_SOURCE, intent);
        service.sendBroadcast(broadcast);
    }
}
