// Stand-in for the HockeyApp SDK (crash reporting service): nothing is sent; registering is only
// logged.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class CrashManager {
    private CrashManager() {
    }

    public static void register(Activity activity, String appIdentifier) {
        Log.i("HockeyApp", "crash manager registered for " + activity.getClass().getSimpleName()
                + " (no reports are sent)");
    }
}
