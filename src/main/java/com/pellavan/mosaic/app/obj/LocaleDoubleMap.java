/*
 * A LocaleMap of Double values that parcels each value as its decimal text and parses it back.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;

public class LocaleDoubleMap extends LocaleMap<Double> {
    public static Parcelable.Creator<LocaleDoubleMap> CREATOR = new Parcelable.Creator<LocaleDoubleMap>() {

        @Override
        public LocaleDoubleMap createFromParcel(Parcel source) {
            LocaleDoubleMap doubleMap = new LocaleDoubleMap();
            doubleMap.readFromParcel(source);
            return doubleMap;
        }

        @Override
        public LocaleDoubleMap[] newArray(int size) {
            return new LocaleDoubleMap[size];
        }
    };

    /**
     * Initialize LocaleDoubleMap with empty values.
     *
     */
    private LocaleDoubleMap() {
        // Used only by CREATOR, which fills the default and the locale entries from the parcel
        // right afterwards.
        this(null, new HashMap<Locale, Double>());
    }

    public LocaleDoubleMap(Double defaultDouble, HashMap<Locale, Double> values) {
        super(defaultDouble, values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Double parcelFromString(String str) {
        return Double.valueOf(str);
    }

    @Override
    String parcelToString(Double value) {
        // A Double argument selects String.valueOf(Object), which gives Double.toString output:
        // 2.5 becomes "2.5", and parcelFromString reads it back with Double.valueOf.
        return String.valueOf(value);
    }
}
