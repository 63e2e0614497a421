/*
 * Reads a User from a "user" object nested in the given JSON; a malformed created_at falls back to
 * now, and updated_at falls back to created_at. Email, access token, customer id and branch id may
 * be absent or JSON null and then become Java null. The last two constructor arguments are fixed
 * to null and false rather than read from the JSON.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends MosaicBaseRequest.BaseParser<User> {

    @Override
    public User parse(JSONObject jsonUser)
            throws JSONException {
        jsonUser = jsonUser.getJSONObject("user");

        Date createdAt = ParserUtils.parseDate(jsonUser.getString("created_at"), new Date());
        return new User(
                ParserUtils.parseDate(jsonUser.getString("updated_at"), createdAt),
                createdAt,
                jsonUser.getLong("id"),
                jsonUser.isNull("email") ? null : jsonUser.getString("email"),
                jsonUser.isNull("access_token") ? null : jsonUser.getString("access_token"),
                jsonUser.isNull("customer_id") ? null : jsonUser.getString("customer_id"),
                jsonUser.isNull("branch_id") ? null : jsonUser.getString("branch_id"),
                null, false);
    }

}
