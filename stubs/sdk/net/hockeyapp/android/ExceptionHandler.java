// Stand-in for the HockeyApp SDK (crash reporting service): a saved exception is written to the
// log only; nothing is stored for upload and nothing is sent.
package net.hockeyapp.android;

import android.util.Log;

public class ExceptionHandler {
    private ExceptionHandler() {
    }

    // The app passes null for the listener, which the stand-in does not use.
    public static void saveException(Throwable exception, Object listener) {
        Log.e("HockeyApp", "saved exception (not sent)", exception);
    }
}
