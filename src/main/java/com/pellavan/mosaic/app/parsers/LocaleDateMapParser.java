/*
 * Specializes LocaleMapParser for dates: each leaf string is parsed as a UTC timestamp by
 * ParserUtils.parseDate, and the result is a LocaleDateMap.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.LocaleDateMap;
import com.pellavan.mosaic.app.obj.LocaleMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleDateMapParser extends LocaleMapParser<Date> {

    @Override
    Date initialDefaultValue() {
        // Without a top-level "default" key, the fallback is the largest representable Date.
        return new Date(Long.MAX_VALUE);
    }

    @Override
    Date parseKeyToValue(JSONObject obj, String key)
            throws JSONException {
        // No fallback date is passed, so a malformed string throws, and LocaleMapParser then tries
        // to read it as a nested object.
        return ParserUtils.parseDate(obj.getString(key));
    }

    @Override
    LocaleMap<Date> newIntlDefaultingMap(Date defaultValue, HashMap<Locale, Date> values) {
        return new LocaleDateMap(defaultValue, values);
    }

}
