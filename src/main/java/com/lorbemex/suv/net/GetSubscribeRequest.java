/*
 * Queries the subscription of one device for a uid and reads back its type mask.
 * setSubscribeParams packs the device id and channel mask into a JSON string that is sent as the
 * getSubs query parameter. parseResponse reads the first device entry and that entry's first
 * subscription. On success it sets typeMask; on failure it sets reason or parseError.
 */
package com.lorbemex.suv.net;

import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscribeRequest extends BaseRequest{

    public int errorCode;
    public int typeMask;
    public String reason;
    public JSONArray subscribes;
    public String parseError;
    public GetSubscribeRequest(Callback callback) {
        super(callback);
    }

    @Override
    public final int getMethod() {
        return RequestKind.GET;
    }

    public final void setSubscribeParams(int uid, String deviceId, long channelmask) {

        // Produces {"getSubs":[{"devid":...,"channelmask":...}]}, which QueryParam later
        // URL-encodes as a single value.
        JSONArray ja = new JSONArray();
        JSONObject body = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            body.put("devid", deviceId);
            body.put("channelmask", channelmask);
            ja.put(body);
            obj.put("getSubs", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addParam("uid", uid);
        addParam("getSubs", obj.toString());
    }

    @Override
    public final String getApiName() {
        return "getSubs";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/ServiceInter/GetSubscribe?";
    }


    @Override
    public final boolean parseResponse(String str) {
        FileLogger.logError("GetSubscribe", "str = " + str);
        try {
            JSONObject obj = new JSONObject(str);
            errorCode = obj.getInt("errorcode");
            reason = obj.getString("reason");
            subscribes = obj.getJSONArray("subscribes");

            // This entry is read before the error check, so an empty subscribes array throws and
            // is reported through parseError rather than reason.
            JSONObject deviceEntry = subscribes.getJSONObject(0);

            if (errorCode != 0) {
                // Adds the device entry's own reason on a new line after the top-level reason.
                reason = reason + "\n" + deviceEntry.getString("reason");

                return false;
            }

            JSONArray subscribe = deviceEntry.getJSONArray("subscribe");
            // Only the first subscription is read; any further entries are ignored.
            JSONObject subscription = subscribe.getJSONObject(0);
            typeMask = subscription.getInt("typemask");
            FileLogger.logError("Receivermask", typeMask+"");
        } catch (JSONException e1) {
            e1.printStackTrace();
            parseError = "decode fail:" + e1.toString();
            return false;
        }

        return true;
    }
}
