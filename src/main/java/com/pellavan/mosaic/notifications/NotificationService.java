/*
 * Schedules, shows and cancels two local notifications, an abandoned cart reminder and a user
 * reminder, through AlarmManager alarms that start this IntentService. setServiceAlarm saves the
 * start time, message, delay and user flag in default shared preferences under keys prefixed by
 * the type name. It then sets an alarm whose intent action is that type name. When the alarm
 * fires, onHandleIntent clears the saved start and message, builds the notification and posts it
 * under that type's fixed id. cancelServiceAlarm clears the same preferences, the alarm and any
 * shown notification.
 */
package com.pellavan.mosaic.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.Root;

public class NotificationService extends IntentService {

  private static final String TAG = "NotificationService";

  /**
   * Fixed ids mean each type shows at most one notification, and a new one replaces the old.
   */
  private static final int CART_ID = 1;
  private static final int USER_ID = 2;

  /**
   * These actions are set on the Root intent that a tapped notification opens. They are separate
   * from the type-name actions this service receives.
   */
  public static final String ACTION_ABANDONED_CART = TAG + ".abandonedCart";
  public static final String ACTION_NEW_USER = TAG + ".newUser";
  public static final String ACTION_EXISTING_USER = TAG + ".existingUser";

  public NotificationService() {
    super("NotificationService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "onHandleIntent " + intent.toString());

    final String action = intent.getAction();
    if (action != null) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Clearing start and message marks the alarm as fired, so StartupReceiver, which skips
      // entries with a zero start or empty message, won't schedule it again. The saved delay and
      // newUser flag are left in place.
      prefs.edit()
          .putLong(action + START, 0)
          .putString(action + MESSAGE, "")
          .commit();

      final String message =
        intent.getStringExtra("message");
      final String messageOrEmptyString = message == null ? "" : message;

      final boolean newUser = intent.getBooleanExtra("newUser", false);
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setSmallIcon(R.drawable.notification_icon_small)
          .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon_large)).getBitmap())
          .setContentTitle(getResources().getString(R.string.app_name))
          .setContentText(messageOrEmptyString)
          .setTicker(messageOrEmptyString)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(messageOrEmptyString));

      // An action matching neither type leaves id 0 and posts the notification with no content
      // intent.
      int id = 0;
      if (action.equals(NotificationType.CART.name())) {
        id = CART_ID;

        final Intent rootIntent = new Intent(this, Root.class);
        rootIntent.setAction(ACTION_ABANDONED_CART);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, rootIntent, 0));
        // A cart notification stays until a later cancel or reschedule of the CART type removes
        // it.
        builder.setAutoCancel(false);
      } else if (action.equals(NotificationType.USER.name())) {
        id = USER_ID;

        final Intent rootIntent = new Intent(this, Root.class);
        // The flag comes from the alarm intent extra, so Root learns whether the reminder was
        // meant for a new or an existing user.
        if (newUser) {
          rootIntent.setAction(ACTION_NEW_USER);
        } else {
          rootIntent.setAction(ACTION_EXISTING_USER);
        }
        builder.setContentIntent(PendingIntent.getActivity(this, 0, rootIntent, 0));
        builder.setAutoCancel(true);
      }
      final Notification notification = builder.build();

      final NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notificationManager.notify(id, notification);
    }
  }

  /**
   * These suffixes are appended to a type name to form preference keys, for example CART.start or
   * USER.message.
   */
  public static final String START = ".start";
  public static final String MESSAGE = ".message";

  public static final String DELAY = ".delay";
  public static final String NEW_USER = ".newUser";

  public static void setCartAlarm(Context context, MosaicConstants.NotificationData notificationData) {
    if (notificationData.isUse()) {
      String message = notificationData.getMessage();

      // When the configured message is empty, the string resource is used instead. If that
      // resource is also empty, nothing is scheduled and any earlier alarm is left in place.
      if (TextUtils.isEmpty(message)) {
        message = context.getResources().getString(R.string.notifications_abandoned_cart);
      }
      if (!TextUtils.isEmpty(message)) {
        // Converts minutes to milliseconds. For example, 30 minutes gives 30 * 60 * 1000 =
        // 1,800,000. The long literals keep the arithmetic in long.
        final long delay = notificationData.getDelayMinutes() * 60L * 1000L;
        setServiceAlarm(context,
                        NotificationType.CART,
                        message,
                        delay,
                        MosaicApplication.get(context).isNewUser());
      }
    } else {
      // When the cart notification is disabled, any pending alarm, saved state and shown
      // notification are removed.
      cancelServiceAlarm(context, NotificationType.CART);
    }
  }

  public static void setUserAlarm(Context context,
                                  MosaicConstants.NotificationData newUserNotificationData,
                                  MosaicConstants.NotificationData existingUserNotificationData) {
    // The user's new or existing status picks which of the two configurations and fallback
    // messages apply.
    if (MosaicApplication.get(context).isNewUser()) {
      if (newUserNotificationData.isUse()) {
        String message = newUserNotificationData.getMessage();
        if (TextUtils.isEmpty(message)) {
          message = context.getResources().getString(R.string.notifications_new_user);
        }
        final long delay = newUserNotificationData.getDelayMinutes() * 60L * 1000L;
        setServiceAlarm(context, NotificationType.USER, message, delay, true);
      } else {
        cancelServiceAlarm(context, NotificationType.USER);
      }
    } else {
      if (existingUserNotificationData.isUse()) {
        String message = existingUserNotificationData.getMessage();
        if (TextUtils.isEmpty(message)) {
          message = context.getResources().getString(R.string.notifications_existing_user);
        }
        if (!TextUtils.isEmpty(message)) {
          final long delay = existingUserNotificationData.getDelayMinutes() * 60L * 1000L;
          setServiceAlarm(context, NotificationType.USER, message, delay, false);
        }
      } else {
        cancelServiceAlarm(context, NotificationType.USER);
      }
    }
  }

  public static void cancelServiceAlarm(Context context, NotificationType type) {
    Log.i(TAG, "cancelServiceAlarm " + type.name());

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit()
        .putLong(type.name() + START, 0)
        .putString(type.name() + MESSAGE, "")
        .commit();

    final Intent intent = new Intent(context, NotificationService.class);
    intent.setAction(type.name());
    // AlarmManager cancels by intent equality. Action and component are compared and extras are
    // ignored, so this intent without extras still matches the one scheduled by setServiceAlarm.
    final PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
    final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    alarm.cancel(pending);

    final NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    // Removes any notification of this type that is already on screen, as well as the pending
    // alarm.
    if (type == NotificationType.CART) {
      notificationManager.cancel(CART_ID);
    } else if (type == NotificationType.USER) {
      notificationManager.cancel(USER_ID);
    }
  }

  public static void setServiceAlarm(Context context,
                                     NotificationType type,
                                     String message,
                                     long delay,
                                     boolean newUser) {
    Log.i(TAG, "setServiceAlarm " + type.name() + " '" + message + "' " + delay);

    // Start and delay are saved so StartupReceiver can later work out how much of the delay is
    // left.
    final long start = System.currentTimeMillis();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit()
        .putLong(type.name() + START, start)
        .putString(type.name() + MESSAGE, message)
        .putLong(type.name() + DELAY, delay)
        .putBoolean(type.name() + NEW_USER, newUser)
        .commit();

    final Intent intent = new Intent(context, NotificationService.class);
    intent.setAction(type.name());
    intent.putExtra("message", message);
    intent.putExtra("newUser", newUser);
    // A pending intent of this type that already exists takes this message and newUser.
    final PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Clears any earlier alarm for this type before the new one is set.
    alarm.cancel(pending);
    // RTC uses wall-clock time and does not wake the device. The alarm fires delay milliseconds
    // from now.
    alarm.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pending);

    final NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    // A notification of this type already on screen is removed when a new one is scheduled.
    if (type == NotificationType.CART) {
      notificationManager.cancel(CART_ID);
    } else if (type == NotificationType.USER) {
      notificationManager.cancel(USER_ID);
    }
  }
}
