/*
 * Converts a nested JSON object into a LocaleMap keyed by Locale; subclasses supply the leaf type,
 * the starting default and the concrete map. Parsing is breadth-first over a queue of (locale,
 * object) pairs. A key whose value parses as a leaf becomes an entry, and a key whose value does
 * not is queued as a nested object under a longer locale. A "default" key sets the overall
 * fallback at the top level and the enclosing locale's own value below it.
 */
package com.pellavan.mosaic.app.parsers;

import android.text.TextUtils;
import android.util.Pair;

import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocaleMapParser<T> extends MosaicBaseRequest.BaseParser<LocaleMap<T>> {

    abstract T initialDefaultValue();

    abstract T parseKeyToValue(JSONObject obj, String key) throws JSONException;

    abstract LocaleMap<T> newIntlDefaultingMap(T defaultValue, HashMap<Locale, T> values);

    // Walks nested objects breadth-first; keys below the top level extend the parent locale
    @Override
    public LocaleMap<T> parse(final JSONObject obj)
            throws JSONException {
        T defaultValue = initialDefaultValue();

        HashMap<Locale, T> values = new HashMap<Locale, T>();
        Queue<Pair<Locale, JSONObject>> objects = new LinkedList<Pair<Locale, JSONObject>>();
        // The root gets a null locale, which marks its keys as countries and its "default" as the
        // map-wide fallback.
        objects.add(Pair.create((Locale) null, obj));
        while (!objects.isEmpty()) {
            Pair<Locale, JSONObject> task = objects.poll();
            Locale id = task.first;
            JSONObject currentObj = task.second;
            for (Iterator<?> keys = currentObj.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();
                if (TextUtils.equals(key, KEY_DEFAULT)) {
                    T value = parseKeyToValue(currentObj, key);
                    if (id == null) {
                        defaultValue = value;
                    } else {
                        values.put(id, parseKeyToValue(currentObj, key));
                    }
                } else {
                    Locale childId;
                    if (id == null) {
                        // Top-level keys are country codes joined to the app's language, so with
                        // language "fr" the key "CA" becomes fr_CA.
                        childId = new Locale(MosaicLocale.getLocale().getLanguage(), key);
                    } else {
                        // Deeper keys extend the parent's string form: parent fr_CA with key "x"
                        // gives "fr_CA_x", which is resolved by LocaleMap.getLocale.
                        childId = LocaleMap.getLocale(TextUtils.join("_", new String[]{String.valueOf(id), key}));
                    }
                    try {
                        // The value is tried as a leaf first; if that throws, it must be an
                        // object, or getJSONObject throws again and the whole parse fails.
                        T value = parseKeyToValue(currentObj, key);
                        values.put(childId, value);
                    } catch (JSONException e) {
                        objects.add(Pair.create(childId, currentObj.getJSONObject(key)));
                    }
                }
            }
        }

        return newIntlDefaultingMap(defaultValue, values);
    }

    private String KEY_DEFAULT = "default";

}
