/*
 * Registers a new user and reads back its uid. setRegisterParams sends the account and app details
 * as query parameters, with hasUser fixed to "false". parseResponse stores errorcode and reason,
 * and takes uid only when errorcode is 0.
 */
package com.lorbemex.suv.net;

import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterRequest extends BaseRequest{

    /** -1 until an answer is read, so no answer is taken for a registration (code 0). */
    public int errorCode = -1;
    public int uid;
    public String reason;
    public UserRegisterRequest(Callback callback) {
        super(callback);
    }

    @Override
    public final int getMethod() {
        return RequestKind.GET;
    }


    /**
     * Parameters are added in call order. A null argument is stored as a null value, which
     * encodeParams skips with a log. If language, the last parameter, is null, the whole query
     * becomes null and the URL is sent without parameters.
     */
    public final void setRegisterParams(String uName, String from, String puid, String pname, String appname, String imei, String language) {
        addParam("uName", uName);
        addParam("hasUser", "false");
        addParam("from", from);
        addParam("puid", puid);
        addParam("pname", pname);
        addParam("appname", appname);
        addParam("imei", imei);
        addParam("language", language);
    }

    @Override
    public final String getApiName() {
        return "UserRegister";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/ServiceInter/UserRegister?";
    }


    @Override
    public final boolean parseResponse(String str) {
        FileLogger.logError("UserRegister", "str = " + str);
        try {
            JSONObject obj = new JSONObject(str);

            errorCode = obj.getInt("errorcode");
            reason = obj.getString("reason");
            if (errorCode == 0) {
                uid = obj.getInt("uid");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            // Resets to -1 so that a failed parse never leaves a 0 that reads as a successful
            // registration.
            errorCode = -1;
            return false;
        }
        return true;
    }
}
