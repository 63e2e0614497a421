/*
 * Passes each log call through a tag shortener and a level check before handing it to
 * android.util.Log, and also logs heap usage. Every level has a Throwable overload and a varargs
 * overload that formats the message and attaches the first Throwable among the arguments as the
 * stack trace. Java chooses the Throwable overload whenever there are exactly three arguments and
 * the third one's static type is Throwable.
 */
package com.pellavan.mosaic.app;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * Wraps {@link android.util.Log}, shortening tags of 23 or more characters before logging.
 */
public class MosaicLog {
    /**
     * Returns true for every tag and level, so each wrapper always reaches android.util.Log.
     */
    private static boolean isLoggable(String tag, int level) {
        return true;
    }

    /**
     * The Throwable is also the only format argument, so a %s in msg prints its toString.
     */
    public static void v(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, String.format(msg, tr), tr);
        }
    }

    public static void v(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.VERBOSE)) {
            // The found Throwable stays in args, so it is formatted into the text as well as
            // logged as the trace; e.g. v(tag, "retry %d: %s", 2, err) prints "retry 2: " plus
            // err's toString, then err's stack trace.
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.v(tag, String.format(msgFormat, args));
            } else {
                Log.v(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(msg, tr), tr);
        }
    }

    public static void d(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.DEBUG)) {
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.d(tag, String.format(msgFormat, args));
            } else {
                Log.d(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format(msg, tr), tr);
        }
    }

    public static void i(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.INFO)) {
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.i(tag, String.format(msgFormat, args));
            } else {
                Log.i(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(msg, tr), tr);
        }
    }

    public static void w(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.WARN)) {
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.w(tag, String.format(msgFormat, args));
            } else {
                Log.w(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(msg, tr), tr);
        }
    }

    public static void e(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.ERROR)) {
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.e(tag, String.format(msgFormat, args));
            } else {
                Log.e(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.ASSERT)) {
            // Unlike the other Throwable overloads, msg is passed on without String.format.
            Log.wtf(tag, msg, tr);
        }
    }

    public static void wtf(String tag, String msgFormat, Object... args) {
        tag = truncatedTag(tag);
        if (isLoggable(tag, Log.ASSERT)) {
            Throwable tr = throwableIn(args);
            if (tr == null) {
                Log.wtf(tag, String.format(msgFormat, args));
            } else {
                Log.wtf(tag, String.format(msgFormat, args), tr);
            }
        }
    }

    /**
     * Logs two INFO lines, native heap then Java heap, each in megabytes with exactly two
     * decimals, and bypasses truncatedTag and isLoggable.
     */
    public static void logHeap() {
        // Converting to Double before dividing by 1048576 keeps the fraction, e.g. 3670016 bytes
        // prints as 3.50.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / (new Double(1048576));
        Double available = new Double(Debug.getNativeHeapSize()) / (new Double(1048576));
        Double free = new Double(Debug.getNativeHeapFreeSize()) / (new Double(1048576));
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.i("MosaicLog",
                "logHeap native=" + df.format(allocated) + "MB of " + df.format(available) + "MB ("
                + df.format(free) + "MB free)");
        // The Runtime values are divided as longs before being wrapped, so these figures are whole
        // megabytes printed with .00.
        Log.i("MosaicLog",
                "logHeap memory=" + df.format(new Double(
                        Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(
                        new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(
                        new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    /**
     * Returns the first Throwable in args, or null when none is present or args is empty.
     */
    static Throwable throwableIn(Object[] args) {
        Throwable tr = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                tr = (Throwable) arg;
                break;
            }
        }
        return tr;
    }

    public static String truncatedTag(String tag) {
        // A 25-character tag keeps its first 20 characters while a 22-character tag passes
        // unchanged; a null tag throws NullPointerException.
        return tag.length() >= 23 ? tag.substring(0, 20) : tag;
    }
}
