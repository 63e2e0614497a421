/*
 * Specializes LocaleMapParser for numbers: leaves are read with getDouble, the fallback is 0.0
 * unless a top-level "default" overrides it, and the result is a LocaleDoubleMap.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.LocaleDoubleMap;
import com.pellavan.mosaic.app.obj.LocaleMap;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleDoubleMapParser extends LocaleMapParser<Double> {

    @Override
    Double initialDefaultValue() {
        return 0.0;
    }

    @Override
    Double parseKeyToValue(JSONObject obj, String key)
            throws JSONException {
        // A nested object fails here, and LocaleMapParser then queues it as a deeper level.
        return obj.getDouble(key);
    }

    @Override
    LocaleMap<Double> newIntlDefaultingMap(Double defaultValue, HashMap<Locale, Double> values) {
        return new LocaleDoubleMap(defaultValue, values);
    }

}
