/*
 * Helpers shared by the parsers. One converts UTC timestamp strings to Date, with an optional
 * fallback. The other turns an array of strings into MosaicUUID objects and skips blank entries.
 * Both date methods use one static formatter, which the static initializer sets to UTC before any
 * use.
 */
package com.pellavan.mosaic.app.parsers;

import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.MosaicUUID;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class ParserUtils {

    /**
     * With no fallback, a null or unparsable string throws JSONException.
     */
    public static Date parseDate(String dateStr)
            throws JSONException {
        return parseDate(dateStr, null);
    }

    // Falls back to defaultDate when the string is missing or malformed; throws only without a fallback
    public static Date parseDate(String dateStr, Date defaultDate)
            throws JSONException {
        Date date = null;
        if (dateStr == null) {
            if (defaultDate == null) {
                throw new JSONException("Null date");
            }
            date = defaultDate;
        } else {
            try {
                // The formatter is shared by every request thread and is not thread-safe.
                synchronized (dateFormatter) {
                    date = dateFormatter.parse(dateStr);
                }
            } catch (ParseException e) {
                if (defaultDate == null) {
                    throw new JSONException(e.getMessage());
                }
                date = defaultDate;
            }
        }

        return date;
    }

    /**
     * Splitting "a,,b" on commas gives three entries, and the blank middle one is skipped. If
     * every entry is blank, or the array is empty, the result is the immutable empty list.
     */
    public static List<MosaicUUID> parseList(String[] listString)
            throws JSONException {
        List<MosaicUUID> list = null;
        for (String s : listString) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            if (list == null) {
                list = new ArrayList<MosaicUUID>();
            }
            list.add(MosaicUUID.fromString(s));
        }
        if (list == null) {
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * The trailing Z is matched as a literal character, so the time zone comes only from the UTC
     * setting below.
     */
    private static DateFormat dateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

}
