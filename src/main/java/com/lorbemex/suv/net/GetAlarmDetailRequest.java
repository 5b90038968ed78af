/*
 * Builds and parses a GET call for the alarm details of one uid over a time range. The caller sets
 * the query with setQueryParams, the shared sender appends the encoded parameters to the endpoint,
 * and parseResponse fills the public fields from the JSON reply.
 */
package com.lorbemex.suv.net;

import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlarmDetailRequest extends BaseRequest{


    public int errorCode;
    public String reason;
    public JSONArray alarmDetails;

    public GetAlarmDetailRequest(Callback callback) {
        super(callback);
    }

    @Override
    public final int getMethod() {
        return RequestKind.GET;
    }

    public final void setQueryParams(long uid, long startTime, long endTime) {
        addParam("uid", uid);
        addParam("startTime", startTime);
        addParam("endTime", endTime);
        // getNum is always sent as 50, whatever the caller passes.
        addParam("getNum", 50);

    }
    @Override
    public final String getApiName() {
        return "GetAlarmDetail";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/ServiceInter/GetAlarmDetail?";
    }


    /**
     * Returns true whenever errorcode, reason and alarmDetails all parse, even when errorcode is
     * nonzero, so callers must check errorCode. A missing key or a malformed body gives false.
     */
    @Override
    public final boolean parseResponse(String str) {
        FileLogger.logError("GetAlarmDetail", "str = " + str);
        try {
            JSONObject obj = new JSONObject(str);
            errorCode = obj.getInt("errorcode");
            reason = obj.getString("reason");
            alarmDetails = obj.getJSONArray("alarmDetails");

        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }
}
