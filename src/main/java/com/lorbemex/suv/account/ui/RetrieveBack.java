/*
 * Request that asks the server for a user's account details by e-mail. addEmail sets the eMail
 * parameter, and buildUrl appends the RetrieveUserInfo path to the base URL. parseResponse copies
 * errorCode and reason into public fields for the callback.
 */
package com.lorbemex.suv.account.ui;

import com.lorbemex.suv.net.request.RequestKind;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public final class RetrieveBack extends BaseRequest {
    /**
     * Stays -1 when the response is not JSON or lacks errorCode.
     */
    public int errorCode = -1;
    public String reason;

    public RetrieveBack(Callback listener) {
        super(listener);
    }

    @Override
    public final int getMethod() {
        return RequestKind.NORMAL;
    }

    public final void addEmail(String email) {
        addParam("eMail", email);
    }

    @Override
    public final String getApiName() {
        return "RetrieveBack";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/UserInfo/xunshian/RetrieveUserInfo?";
    }

    @Override
    public final boolean parseResponse(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            this.errorCode = jsonObject.getInt("errorCode");
            this.reason = jsonObject.getString("reason");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
