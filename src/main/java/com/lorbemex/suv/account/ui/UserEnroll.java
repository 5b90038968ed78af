/*
 * Registration request. addUserInfo puts the user name, real name, sex, e-mail and password into
 * the parameters, and buildUrl targets Users/UserEnroll. parseResponse logs the raw reply and
 * stores errorCode and reason for the callback to inspect.
 */
package com.lorbemex.suv.account.ui;

import com.lorbemex.suv.net.request.RequestKind;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserEnroll extends BaseRequest {
    /**
     * Stays -1 until a reply with an errorCode field is parsed, so a caller can tell an unreadable
     * reply from a server code.
     */
    public int errorCode = -1;
    public String reason;

    public UserEnroll(Callback listener) {
        super(listener);
    }

    @Override
    public final int getMethod() {
        return RequestKind.NORMAL;
    }

    public final void addUserInfo(String userName, String realName, String sex, String email, String passWord) {
        addParam("userName", userName);
        addParam("realName", realName);
        addParam("sex", sex);
        addParam("eMail", email);
        addParam("passWord", passWord);
    }

    @Override
    public final String getApiName() {
        return "UserEnroll";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/Users/UserEnroll?";
    }

    @Override
    public final boolean parseResponse(String str) {
        FileLogger.logError("UserEnroll", "str = " + str);
        System.out.println("UserEnroll =" + str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            this.errorCode = jsonObject.getInt("errorCode");
            this.reason = jsonObject.getString("reason");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Returns true even after a parse failure; callers must check errorCode.
        return true;
    }
}
