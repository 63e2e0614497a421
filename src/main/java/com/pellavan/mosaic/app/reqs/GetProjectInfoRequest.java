/*
 * Loads one project with a GET to projects/<id>.json, so id 7 gives projects/7.json. ProjectParser
 * then parses the object nested under the reply's project key.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.Project;
import com.pellavan.mosaic.app.parsers.ProjectParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProjectInfoRequest extends MosaicBaseRequest<Project> {

    public GetProjectInfoRequest(long id) {
        super(Method.GET, String.format("projects/%s.json", id), new BaseParser<Project>() {
            @Override
            public Project parse(JSONObject jsonObject) throws JSONException {
                // getJSONObject throws JSONException if the project key is missing, so a reply
                // without that wrapper fails to parse.
                return new ProjectParser().parse(jsonObject.getJSONObject("project"));
            }
        });
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_project_info;
    }
}
