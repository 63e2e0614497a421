/*
 * Fetches a user with a GET to users/get.json that adds no parameters of its own, and parses the
 * reply with UserParser.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.UserParser;

public class GetUserRequest extends MosaicBaseRequest<User> {

    public GetUserRequest() {
        super(Method.GET, "users/get.json", new UserParser());
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_user;
    }
}
