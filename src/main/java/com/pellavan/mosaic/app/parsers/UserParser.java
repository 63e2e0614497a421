package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends MosaicBaseRequest.BaseParser<User> {

    @Override
    public User parse(JSONObject jsonUser20)
            throws JSONException {
        // The passed object holds the user under its own "user" key.
        jsonUser20 = jsonUser20.getJSONObject("user");

        // updated_at falls back to created_at, which falls back to now, on malformed input.
        Date createdAt = ParserUtils.parseDate(jsonUser20.getString("created_at"), new Date());
        return new User(
                ParserUtils.parseDate(jsonUser20.getString("updated_at"), createdAt),
                createdAt,
                jsonUser20.getLong("id"),
                jsonUser20.isNull("email") ? null : jsonUser20.getString("email"),
                jsonUser20.isNull("access_token") ? null : jsonUser20.getString("access_token"),
                jsonUser20.isNull("customer_id") ? null : jsonUser20.getString("customer_id"),
                jsonUser20.isNull("branch_id") ? null : jsonUser20.getString("branch_id"),
                null, false);
    }

}
