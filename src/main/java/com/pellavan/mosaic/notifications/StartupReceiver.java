/*
 * On any broadcast it receives, schedules the saved cart and user alarms again from shared
 * preferences, using whatever delay is still left. The delay is measured from the start time
 * NotificationService saved.
 */
package com.pellavan.mosaic.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {

  private static final String TAG = "StartupReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "onReceived " + intent.toString());

    // One timestamp is shared by both types, so they measure elapsed time against the same moment.
    final long end = System.currentTimeMillis();
    setAlarm(context, NotificationType.CART, end);
    setAlarm(context, NotificationType.USER, end);
  }

  private void setAlarm(Context context, NotificationType type, long end) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final long start = prefs.getLong(type.name() + NotificationService.START, 0);
    final String message = prefs.getString(type.name() + NotificationService.MESSAGE, "");
    final long delay = prefs.getLong(type.name() + NotificationService.DELAY, 0);
    final boolean newUser = prefs.getBoolean(type.name() + NotificationService.NEW_USER, false);

    // A zero start or an empty message means nothing is pending, because the alarm was cancelled
    // or has already fired.
    if (start != 0 && !TextUtils.isEmpty(message)) {
      // The remaining delay is the delay minus the time elapsed, floored at 0. For example, a
      // 3,600,000 ms delay with start 1,000,000 and end 2,800,000 leaves 1,800,000. If elapsed
      // time exceeds the delay, the alarm fires at once, and a clock set back counts as no time
      // elapsed. setServiceAlarm then saves the new start and the reduced delay.
      NotificationService.setServiceAlarm(context,
                                          type,
                                          message,
                                          Math.max(0, (delay - Math.max(0, end - start))),
                                          newUser);
    }
  }
}
