package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.PageColor;
import com.pellavan.mosaic.app.obj.Project;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectParser extends MosaicBaseRequest.BaseParser<Project> {

    @Override
    public Project parse(JSONObject jsonProject20)
            throws JSONException {
        // The passed object holds the project under its own "project" key.
        jsonProject20 = jsonProject20.getJSONObject("project");
        // updated_at falls back to created_at, which falls back to now, on malformed input.
        Date createdAt = ParserUtils.parseDate(jsonProject20.getString("created_at"), new Date());
        return new Project(jsonProject20.getInt("id"),
                jsonProject20.getString("pattern_order"),
                ParserUtils.parseDate(jsonProject20.getString("updated_at"), createdAt),
                ParserUtils.parseList(jsonProject20.getString("book_pattern_order_uuids").split(",")),
                jsonProject20.getString("device_version"),
                jsonProject20.getString("device_type"),
                PageColor.valueOf(jsonProject20.getString("color").toUpperCase(Locale.US)),
                jsonProject20.getString("page_order"),
                createdAt,
                jsonProject20.getString("app_version"),
                ParserUtils.parseList(jsonProject20.getString("book_page_order_uuids").split(",")),
                jsonProject20.getString("user_id"),
                jsonProject20.getString("output"),
                jsonProject20.optString("book_mosaic_image_url"),
                jsonProject20.optString("large_book_mosaic_image_url"));
    }

}
