/*
 * Subscribes a uid to a type mask on one device. setSubscribeParams records the device id and
 * sends a JSON string holding the device id, channel mask and type mask as the subscribes query
 * parameter. parseResponse reads errorcode and reason and, when a results array is present,
 * extends reason from a single result.
 */
package com.lorbemex.suv.net;

import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeRequest extends BaseRequest {


    public int errorCode;
    public String reason;
    public String deviceId;
    public JSONArray results = null;
    public String parseError;

    public SubscribeRequest(Callback callback) {
        super(callback);
    }

    @Override
    public final int getMethod() {
        return RequestKind.GET;
    }

    public final void setSubscribeParams(int uid, String deviceId, long channelmask, int typemask) {
        // Kept on the request so the callback can read which device was sent.
        this.deviceId = deviceId;
        JSONObject obj = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            body.put("devid", deviceId);
            body.put("channelmask", channelmask);
            body.put("typemask", typemask);
            ja.put(body);
            obj.put("subscribes", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addParam("uid", uid);
        addParam("subscribes", obj.toString());
    }

    @Override
    public final String getApiName() {
        return "Subscribe";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/ServiceInter/Subscribe?";
    }

 
    @Override
    public final boolean parseResponse(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            errorCode = obj.getInt("errorcode");
            reason = obj.getString("reason");

            // This tests the raw text, so "results" appearing anywhere, even inside reason, leads
            // to getJSONArray, which throws and gives false when no such array exists.
            if (str.contains("results")) {

                results = obj.getJSONArray("results");
                FileLogger.logError("Subscribe", "str= " + str);
                // Every path here returns true; only a JSON failure returns false. Callers must
                // therefore check errorCode to learn whether the subscription took effect.
                if (results.length() == 1 && errorCode != 0) {
                    JSONObject result = results.getJSONObject(0);
                    reason = reason + "\n" + result.getString("reason");
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            parseError = e1.toString();
        }


        return false;
    }
}
