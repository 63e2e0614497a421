/*
 * Holds Leanplum-tunable settings as mutable statics with built-in defaults. It also packs each
 * reminder's three settings (enabled, message, delay) into a serializable NotificationData. The
 * get methods read the statics at call time, so a later change from Leanplum does not alter a
 * snapshot already made.
 */
package com.pellavan.mosaic.app;

import com.leanplum.annotations.Variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Values that Leanplum may change at run time: every @Variable field is registered with it by
 * LeanplumProvider. Outside production, LeanplumProvider turns every boolean
 * flag on.
 */
public class MosaicConstants {
    /**
     * Not annotated, so Leanplum neither registers nor changes it; it is a plain process-wide
     * flag.
     */
    public static boolean leanPlumStarted;

    @Variable
    public static String priceConfiguration = "default";

    @Variable
    public static boolean useFacebookPhotoSourceFeature = false;

    @Variable
    public static boolean useReferAFriendCheckout = false;

    /**
     * Package names added to ActivityReferAFriend's own share whitelist.
     */
    @Variable
    public static List<String> referAFriendWhiteList = new ArrayList<String>();

    // An empty message makes NotificationService use its string resource.
    @Variable
    public static boolean useAbandonedCartNotification = true;

    @Variable
    public static String abandonedCartNotificationMessage = "";

    /**
     * Delays are in minutes: 24 * 60 = 1440, which is one day.
     */
    @Variable
    public static int abandonedCartNotificationDelayMinutes = 24 * 60;

    @Variable
    public static boolean useNewUserNotification = true;

    @Variable
    public static String newUserNotificationMessage = "";

    /**
     * 3 * 24 * 60 = 4320 minutes, which is three days.
     */
    @Variable
    public static int newUserNotificationDelayMinutes = 3 * 24 * 60;

    @Variable
    public static boolean useExistingUserNotification = true;

    @Variable
    public static String existingUserNotificationMessage = "";

    /**
     * 30 * 24 * 60 = 43200 minutes, which is thirty days.
     */
    @Variable
    public static int existingUserNotificationDelayMinutes = 30 * 24 * 60;

    /**
     * Copies the current values into a new object on each call; nothing is cached.
     */
    public static NotificationData getAbandonedCartNotificationData() {
        return new NotificationData(useAbandonedCartNotification, abandonedCartNotificationMessage,
                abandonedCartNotificationDelayMinutes);
    }

    public static NotificationData getNewUserNotificationData() {
        return new NotificationData(useNewUserNotification, newUserNotificationMessage,
                newUserNotificationDelayMinutes);
    }

    public static NotificationData getExistingUserNotificationData() {
        return new NotificationData(useExistingUserNotification, existingUserNotificationMessage,
                existingUserNotificationDelayMinutes);
    }

    /**
     * A snapshot of one reminder's settings; it travels in intents.
     */
    public static class NotificationData implements Serializable {
        /**
         * Fixed, so a snapshot serialized into an intent reads back as long as the fields stay
         * compatible with it.
         */
        private static final long serialVersionUID = 1L;

        private final boolean mUse;
        private final String mMessage;
        private final int mDelayMinutes;

        public NotificationData(boolean use, String message, int delayMinutes) {
            mUse = use;
            mMessage = message;
            mDelayMinutes = delayMinutes;
        }

        public boolean isUse() {
            return mUse;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getDelayMinutes() {
            return mDelayMinutes;
        }
    }
}
