package com.pellavan.mosaic.app.parsers;

import android.text.TextUtils;

import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser<T> extends MosaicBaseRequest.BaseParser<T> {

    // Looks up the parser class named "<SimpleClassName>Parser" in this package
    @SuppressWarnings("unchecked")
    public JsonParser(Class<T> clazz) {
        Package pkg = getClass().getPackage();
        String className = clazz.getName();
        // The simple name drops any "$" and the package prefix. For example, "a.Outer$Inner"
        // becomes "OuterInner", then "com.pellavan.mosaic.app.parsers.OuterInnerParser".
        className = className.substring(className.lastIndexOf(".") + 1).replace("$", "");
        className = TextUtils.join(".", new String[]{ pkg.getName(), className });
        className += "Parser";
        try {
            // newInstance needs an accessible no-argument constructor on the target parser.
            mParser = (MosaicBaseRequest.Parser<T>) Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public T parse(final JSONObject obj)
            throws JSONException {
        return mParser.parse(obj);
    }

    private MosaicBaseRequest.Parser<T> mParser;

}
