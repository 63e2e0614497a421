/*
 * A LocaleMap of dates that parcels each date as its epoch milliseconds written as decimal text.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LocaleDateMap extends LocaleMap<Date> {
    public static final Parcelable.Creator<LocaleDateMap> CREATOR = new Parcelable.Creator<LocaleDateMap>() {

        @Override
        public LocaleDateMap createFromParcel(Parcel source) {
            LocaleDateMap cloneDateMap = new LocaleDateMap();
            cloneDateMap.readFromParcel(source);
            return cloneDateMap;
        }

        @Override
        public LocaleDateMap[] newArray(int size) {
            return new LocaleDateMap[size];
        }
    };

    /**
     * Used only by CREATOR; readFromParcel then replaces the placeholder default date with the
     * parcelled one.
     */
    private LocaleDateMap() {
        this(new Date(Long.MAX_VALUE), new HashMap<Locale, Date>());
    }

    /**
     * Construct a date map, always provide a default date value.
     *
     * @param defaultDate
     * @param localeDates
     */
    public LocaleDateMap(Date defaultDate, HashMap<Locale, Date> localeDates) {
        super(defaultDate, localeDates);
    }

    @Override
    Date parcelFromString(String string) {
        // Reverses parcelToString: the text "1500" becomes the Date 1500 ms after the epoch, and
        // non-numeric text throws NumberFormatException.
        return new Date(Long.valueOf(string));
    }

    @Override
    String parcelToString(Date date) {
        return String.valueOf(date.getTime());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

}
