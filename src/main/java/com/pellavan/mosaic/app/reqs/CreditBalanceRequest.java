/*
 * Builds a GET to credits/balance that sends the user's access token and a comma-joined list of
 * codes, and parses the reply into a CreditBalanceResponse.
 */
package com.pellavan.mosaic.app.reqs;

import android.text.TextUtils;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.CreditBalanceResponse;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.CreditBalanceResponseParser;

import java.util.ArrayList;
import java.util.List;

public class CreditBalanceRequest extends MosaicBaseRequest<CreditBalanceResponse> {
    public CreditBalanceRequest(User user, List<String> codes, boolean branch) {
        super(Method.GET, "credits/balance", new CreditBalanceResponseParser());
        addParameter("accessToken", user.getAccessToken());
        // A null list is sent as if it were empty, and ["A","B"] is sent as A,B.
        addParameter("codes", TextUtils.join(",", (codes != null) ? codes : new ArrayList<String>()));
        // branch is sent only when true; false leaves the parameter out entirely.
        if (branch) {
            addParameter("branch", "true");
        }
    }

    @Override
    protected int getRetries() {
        return 3;
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_credit_balance;
    }
}
