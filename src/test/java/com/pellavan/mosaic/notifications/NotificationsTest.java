/*
 * Drives the app's reminders through Robolectric's shadow alarm manager. A test finds the
 * scheduled alarm whose PendingIntent action is a NotificationType name and fires it. It then
 * builds NotificationService with the service intent that alarm started and waits for a new
 * notification. Customer uploads and orders set up the books that the service and the boot
 * receiver read. The alarm and notification shadows come from the same application, so whatever
 * the app schedules or posts shows in them.
 */
package com.pellavan.mosaic.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.books.Customer;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.preview.PreviewAlbum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The reminders: alarms that NotificationService turns into notifications, kept across a boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    @Test
    public void abandonedCartNotificationOpensTheUnorderedBook() throws Exception {
        // An uploaded book that is never ordered is what the cart reminder points to.
        Album album = new Customer().upload();
        fire(NotificationType.CART);
        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Your mosaic is waiting. Finish your order!",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent starts Root, which is then started for real so it can start
        // the preview.
        notification.contentIntent.send();
        Start.start(shadowOf(mApp).getNextStartedActivity());
        // Root opens the preview (over the book list) of the latest complete, unordered book.
        assertEquals(PreviewAlbum.class.getName(), Start.nextStarted().getComponent().getClassName());
        assertEquals(album.getId(), MosaicApplication.get(mApp).getAlbum().getId());
    }

    @Test
    public void bootReschedulesThePendingAlarms() throws Exception {
        new Customer().upload();
        Start.launch();
        // Remembers when the user reminder is due, so the test can show that the boot keeps that
        // time rather than setting a new one.
        long userAlarmAt = alarm(NotificationType.USER).triggerAtTime;
        // The cart reminder has gone off; only the user reminder is still pending.
        fire(NotificationType.CART);

        // The boot loses every alarm, then tells the receivers.
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            ((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idle();
        // Only the user alarm comes back, within a second of its old time; the cart alarm that
        // already fired is not set again.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertTrue(Math.abs(alarm(NotificationType.USER).triggerAtTime - userAlarmAt) < 1000);
    }

    @Test
    public void userReminderSetAgainAfterTheFirstOrderCarriesTheCustomersMessage() throws Exception {
        Customer customer = new Customer();
        Album album = customer.upload();
        // The book list sets the new user's reminder; the order's confirmation sets it again.
        Start.launch();
        customer.order(album, "Ann Lee");
        fire(NotificationType.USER);
        List<Notification> shown = shadowOf(mNotifications).getAllNotifications();
        assertEquals("Make a new mosaic from your latest photos.",
                shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Matches on the saved intent's action, which is the type's name; fails the test when no such
     * alarm is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(NotificationType type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            if (type.name().equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no " + type + " alarm");
    }

    // The alarm goes off, Android starts the service its PendingIntent names, and it notifies.
    private void fire(NotificationType type) {
        mAlarms.fireAlarm(alarm(type));
        Intent service = Start.startedService(NotificationService.class);
        assertEquals(type.name(), service.getAction());
        // Counts the notifications before the service starts, so the wait ends on a new one and
        // not on any already shown.
        final int shown = shadowOf(mNotifications).getAllNotifications().size();
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        Start.idleUntil(() -> shadowOf(mNotifications).getAllNotifications().size() > shown);
    }
}
