/*
 * Request object for adding a device to a cloud user. addDevice puts the operation, the user id
 * and the device (as a JSON string) into the parameters, and buildUrl gives the Users/DeviceCl
 * endpoint. parseResponse copies errorCode and reason back into public fields for the callback to
 * read. Call addDevice before the request is sent.
 */
package com.lorbemex.suv.account.ui;

import com.lorbemex.suv.net.request.RequestKind;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSync extends BaseRequest {
    /**
     * Has no initializer, so it stays 0 when the response cannot be parsed; CloudSync then shows
     * its failure message.
     */
    public int errorCode;
    public String reason;

    public DeviceSync(Callback listener) {
        super(listener);
    }

    @Override
    public final int getMethod() {
        return RequestKind.NORMAL;
    }

    public final void addDevice(int operation, long userId, String deviceId, String deviceName, String deviceIP,
                                int devicePort, int deviceChannel, String deviceUserName, String devicePassWord) {

        addParam("operation", String.valueOf(operation));
        addParam("userID", userId);

        JSONObject jsonDevice = new JSONObject();
        System.out.println(
        "deviceID--> " + deviceId + " deviceName-->" + deviceName + "  deviceIP-->" +
            deviceIP + "  devicePort-->" + devicePort + "  deviceChannel-->" + deviceChannel + "  deviceUserName-->" +
            deviceUserName + "  devicePassWord-->***");

        // A failed put is only printed: the keys after it are skipped and the partial object is
        // still sent.
        try {
            jsonDevice.put("deviceID", deviceId);
            jsonDevice.put("deviceName", deviceName);
            jsonDevice.put("deviceIP", deviceIP);
            jsonDevice.put("devicePort", devicePort);
            jsonDevice.put("deviceChannel", deviceChannel);
            jsonDevice.put("deviceUserName", deviceUserName);
            jsonDevice.put("devicePassWord", devicePassWord);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        addParam("device", jsonDevice.toString());
    }

    @Override
    public final String getApiName() {
        return "DeviceCl";
    }

    @Override
    public final String buildUrl(String baseUrl) {
        return baseUrl + "/Users/DeviceCl?";
    }

    @Override
    public final boolean parseResponse(String str) {
        FileLogger.logError("DeviceCl", "str = " + str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            this.errorCode = jsonObject.getInt("errorCode");
            this.reason = jsonObject.getString("reason");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Always reports success to the caller, even when the JSON was unreadable; the outcome
        // lives in errorCode.
        return true;
    }
}
