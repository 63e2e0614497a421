/*
 * Text helpers. One turns a file path into a URI string. The other builds the localized "get it
 * by" or "arrives by" line for a delivery date, from a date pattern whose day ordinal is filled in
 * afterwards.
 */
package com.pellavan.mosaic;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.pellavan.mosaic.app.MosaicLocale;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * A file path as a file: URI string. The path is encoded, so Uri.parse keeps a name holding
     * "#", "?" or "%" whole: "/sdcard/a #1.jpg" gives "file:/sdcard/a%20%231.jpg".
     */
    public static String encodeFile(String path) {
        // A null path gives an empty string rather than a bare scheme.
        if (path == null) {
            return "";
        }
        return "file:" + Uri.encode(path, "/");
    }

    /**
     * The suffix that follows a day of the month: "st", "nd", "rd" or "th" (11th to 13th). Only
     * English writes one; other languages get "".
     */
    public static String getOrdinalForDay(Resources resources, int day, Locale locale) {
        // Only the language is compared, so every English country variant gets a suffix.
        if (!Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            return "";
        }
        // Checked before the last digit, so 11, 12 and 13 get "th" although they end in 1, 2 and
        // 3. Day 12 gives 12 % 100 = 12, so "th"; day 22 gives 22 % 10 = 2, so "nd".
        if (day % 100 >= 11 && day % 100 <= 13) {
            return resources.getString(R.string.ordinal_th);
        }
        switch (day % 10) {
            case 1:
                return resources.getString(R.string.ordinal_st);
            case 2:
                return resources.getString(R.string.ordinal_nd);
            case 3:
                return resources.getString(R.string.ordinal_rd);
            default:
                return resources.getString(R.string.ordinal_th);
        }
    }

    /**
     * The delivery line for an estimated date, such as "Get it by Tuesday, March 3rd" for an order
     * still to be placed, or "Arrives by Tuesday, March 3rd" for a placed one.
     */
    public static String formatShippingDate(Context context, Date date, boolean ordered) {
        if (date == null) {
            return context.getString(R.string.unavailable);
        }
        Locale locale = MosaicLocale.getLocale();
        // The calendar uses the default time zone, as the formatter does, and supplies the day
        // number for the ordinal. For March 3rd it gives 3, hence "rd".
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);
        // The pattern leaves a quoted '%s' for the ordinal.
        String pattern = new SimpleDateFormat(context.getString(R.string.shipping_date_format), locale).format(date);
        String dateText = String.format(pattern,
                getOrdinalForDay(context.getResources(), calendar.get(Calendar.DAY_OF_MONTH), locale));
        return context.getString(ordered ? R.string.arrives_by_x : R.string.get_it_by_x, dateText);
    }
}
