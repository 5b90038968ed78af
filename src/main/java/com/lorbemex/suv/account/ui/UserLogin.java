/*
 * Login request. addCredentials sets userName and passWord, and buildUrl targets Users/UserLogin.
 * parseResponse fills errorCode and reason, plus the device array and user id when the code is
 * 3008.
 */
package com.lorbemex.suv.account.ui;

import com.lorbemex.suv.net.request.RequestKind;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserLogin extends BaseRequest {
    public int errorCode = -1;
    public String reason;
    /**
     * Both stay at their defaults (null and 0) unless the code is 3008; LoginView reads them only
     * in that case.
     */
    public JSONArray devices;
    public int userId;

    public UserLogin(Callback listener) {
        super(listener);
    }

    @Override
    public final int getMethod() {
        return RequestKind.NORMAL;
    }

    @Override
    public final String getApiName() {
        return "UserLogin";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/Users/UserLogin?";
    }

    public final void addCredentials(String name, String password) {
        addParam("userName", name);
        addParam("passWord", password);
    }

    @Override
    public final boolean parseResponse(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            this.errorCode = jsonObject.getInt("errorCode");
            this.reason = jsonObject.getString("reason");

            // Devices are read before userID, so a reply with devices but no userID leaves userId
            // at 0 while errorCode is already 3008.
            if (this.errorCode == 3008) {
                this.devices = jsonObject.getJSONArray("devices");
                this.userId = jsonObject.getInt("userID");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
