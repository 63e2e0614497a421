/*
 * Returns forced-update details only when "force_update" is true and "force_update_info" is
 * present and not null; in every other case the result is null. Each dialog field is read through
 * getValue, so any of the four may be null on its own.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.VersionUpdateDetails;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateDetailsParser extends MosaicBaseRequest.BaseParser<VersionUpdateDetails> {

    @Override
    public VersionUpdateDetails parse(final JSONObject source)
            throws JSONException {
        VersionUpdateDetails versionUpdateDetails = null;

        if (source.has("force_update") && source.getBoolean("force_update")
                && source.has("force_update_info") && !(source.isNull("force_update_info"))) {
            JSONObject versionUpdateDetailsJSON = source.getJSONObject("force_update_info");

            String updateUrl = getValue("url", versionUpdateDetailsJSON);
            String title = getValue("title", versionUpdateDetailsJSON);
            String dialogMessage = getValue("message", versionUpdateDetailsJSON);
            String buttonTitle = getValue("button_title", versionUpdateDetailsJSON);

            versionUpdateDetails = new VersionUpdateDetails(updateUrl, title, dialogMessage, buttonTitle);
        }

        return versionUpdateDetails;
    }

    /**
     * An absent or JSON null key yields null instead of throwing.
     */
    private String getValue(String key, JSONObject source)
            throws JSONException {
        String value = null;
        if (source.has(key) && !source.isNull(key)) {
            value = source.getString(key);
        }
        return value;
    }
}
