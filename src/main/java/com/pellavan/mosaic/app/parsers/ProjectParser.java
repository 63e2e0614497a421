/*
 * Reads a Project from a "project" object nested inside the given JSON, so callers pass the
 * wrapper rather than the project itself. created_at falls back to now and updated_at to
 * created_at. The two uuid order strings are split on commas into MosaicUUID lists, and the color
 * is matched to a PageColor constant.
 */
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
    public Project parse(JSONObject jsonProject)
            throws JSONException {
        jsonProject = jsonProject.getJSONObject("project");
        Date createdAt = ParserUtils.parseDate(jsonProject.getString("created_at"), new Date());
        // The comma split feeds parseList, which drops blank pieces, so an empty string gives an
        // empty list.
        return new Project(jsonProject.getInt("id"),
                jsonProject.getString("pattern_order"),
                ParserUtils.parseDate(jsonProject.getString("updated_at"), createdAt),
                ParserUtils.parseList(jsonProject.getString("book_pattern_order_uuids").split(",")),
                jsonProject.getString("device_version"),
                jsonProject.getString("device_type"),
                PageColor.valueOf(jsonProject.getString("color").toUpperCase(Locale.US)),
                jsonProject.getString("page_order"),
                createdAt,
                jsonProject.getString("app_version"),
                ParserUtils.parseList(jsonProject.getString("book_page_order_uuids").split(",")),
                jsonProject.getString("user_id"),
                jsonProject.getString("output"),
                jsonProject.optString("book_mosaic_image_url"),
                jsonProject.optString("large_book_mosaic_image_url"));
    }

}
