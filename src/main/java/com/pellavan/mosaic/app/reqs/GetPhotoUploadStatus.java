/*
 * Queries the photos of one project with a GET to /projects/<id>/photos.json and turns a photo
 * entry into a pair of its UUID and image URL.
 */
package com.pellavan.mosaic.app.reqs;

import android.net.Uri;
import android.util.Pair;

import com.pellavan.mosaic.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotoUploadStatus extends MosaicBaseRequest<Pair<UUID, Uri>> {

    public GetPhotoUploadStatus(long projectId) {
        // %s formats the long id as plain decimal digits, so project 42 is requested at
        // /projects/42/photos.json.
        super(Method.GET, String.format("/projects/%s/photos.json", projectId), new BaseParser<Pair<UUID, Uri>>() {
            @Override
            public Pair<UUID, Uri> parse(JSONObject jsonObject) throws JSONException {
                JSONObject newPhotoObj = jsonObject.getJSONObject("photo");
                // UUID.fromString throws IllegalArgumentException, not JSONException, when the
                // uuid text is malformed.
                UUID photoUuid = UUID.fromString(newPhotoObj.getString("uuid"));
                Uri imageUrl = Uri.parse(
                        newPhotoObj.getJSONObject("image")
                                .getString("url")
                );
                return Pair.create(photoUuid, imageUrl);
            }
        });
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_photo_upload_status;
    }

    @Override
    protected boolean expectsArray() {
        return true;
    }
}
