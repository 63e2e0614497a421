package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This abstract class represent a map that needs to support multiple locales.
 *
 * @param <T>
 */
public abstract class LocaleMap<T> implements Parcelable, Serializable {

    /**
     * Default value for this map to cover the general case.
     */
    private T mDefault;

    /**
     * Map to maintain country/locale specific specialization.
     */
    private HashMap<Locale, T> mSpecificEntry;

    /**
     * Creates a map with the given default value and no locale specific entries.
     *
     */
    public LocaleMap(T defaultValue) {
        this(defaultValue, new HashMap<Locale, T>());
    }

    /**
     * Creates a map with the given default value and locale specific entries.
     *
     * @param defaultValue
     * @param values
     */
    public LocaleMap(T defaultValue, HashMap<Locale, T> values) {
        mDefault = defaultValue;
        mSpecificEntry = values;
    }

    /**
     * Get the corresponding entry, we first check exact match with both language and country. For Country could not
     * be found, we check for language match, if nothing is found, return default.
     *
     * @param locale
     * @return
     */
    public T getIntlDefaultingFor(Locale locale) {
        // Lookup order: the exact locale including its variant, then language plus country, then
        // language alone, then the default. For example, en_US_POSIX, then en_US, then en. A
        // stored null value acts as missing.
        T found = mSpecificEntry.get(locale);
        if (found == null) {
            // try language and country
            locale = new Locale(locale.getLanguage(), locale.getCountry());
            found = mSpecificEntry.get(locale);
        }
        if (found == null) {
            // try language only
            Locale languageLocale = new Locale(locale.getLanguage());
            found = mSpecificEntry.get(languageLocale);
            if (found == null) {
                // fall back to the default
                found = mDefault;
            }
        }
        return found;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the default, then the key list, then the value list. Both lists come from
        // one pass over the entries, so index i pairs them. readFromParcel must read in the same
        // order.
        dest.writeString(parcelToString(mDefault));
        ArrayList<String> locales = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (Map.Entry<Locale, T> entry : mSpecificEntry.entrySet()) {
            Locale localeKey = entry.getKey();
            // Empty parts keep their separators: a language-only key becomes "en__", and language
            // plus country becomes "en_US_".
            locales.add(TextUtils.join("_",
                    new String[] {
                            localeKey.getLanguage(), localeKey.getCountry(), localeKey.getVariant() }));
            values.add(parcelToString(entry.getValue()));
        }

        dest.writeStringList(locales);
        dest.writeStringList(values);
    }

    /**
     * Simple read from parcel helper method.
     *
     * @param source
     */
    public void readFromParcel(Parcel source) {
        // Entries are added to the existing map, which is not cleared first.
        mDefault = parcelFromString(source.readString());
        List<String> locales = source.createStringArrayList();
        List<String> values = source.createStringArrayList();
        int l = locales.size();
        for (int i = 0; i < l; i++) {
            mSpecificEntry.put(getLocale(locales.get(i)), parcelFromString(values.get(i)));
        }
    }

    public Set<Locale> getAllLocales() {
        // This is the live key set of the backing map, not a copy.
        return mSpecificEntry.keySet();
    }

    public static Locale getLocale(String stringLocale) {
        Locale locale = null;
        // split drops trailing empty strings, so "en__" yields 1 part and "en_US_" yields 2. Parts
        // after the third are ignored. The Locale constructor lowercases the language despite
        // toUpperCase.
        String[] localeKey = stringLocale.split("_");
        switch (localeKey.length) {
            case 1:
                locale = new Locale(localeKey[0].toUpperCase(Locale.US));
                break;
            case 2:
                locale = new Locale(localeKey[0].toUpperCase(Locale.US), localeKey[1]
                        .toUpperCase(Locale.US));
                break;
            default:
                locale = new Locale(localeKey[0].toUpperCase(Locale.US), localeKey[1]
                        .toUpperCase(Locale.US), localeKey[2].toUpperCase(Locale.US));
                break;
        }
        return locale;
    }

    abstract T parcelFromString(String string);

    abstract String parcelToString(T object);
}
