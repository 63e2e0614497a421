/*
 * Builds a GET to users/new.json that adds no parameters of its own, and turns the reply into a
 * User with UserParser.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.UserParser;

public class CreateUserRequest extends MosaicBaseRequest<User> {

    public CreateUserRequest() {
        super(Method.GET, "users/new.json", new UserParser());
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_create_user;
    }
}
