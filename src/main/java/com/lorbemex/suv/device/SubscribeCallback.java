/*
 * Handles the result of a push subscribe. It always clears the subscribing flag first, so the next
 * push run can go ahead. For a SubscribeRequest whose result code is not -1 and whose error code
 * is 0, it sets flagB on the cached device with that serial key and saves the entry. Any failure
 * leaves flagB unset, so the device is tried again on a later run.
 */
package com.lorbemex.suv.device;

import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.SubscribeRequest;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.util.FileLogger;

final class SubscribeCallback implements Callback {

    @Override
    public void onResult(BaseRequest request, int resultCode) {
        DeviceManager.subscribing = 0;
        if (request.getClass() != SubscribeRequest.class || resultCode == -1) {
            FileLogger.logError(DeviceManager.logTag, "pushSync faild, error=" + resultCode);
            return;
        }
        SubscribeRequest sRequest = (SubscribeRequest)request;
        if (sRequest.errorCode != 0) {
            FileLogger.logError(DeviceManager.logTag, "pushSync subcribe faild, error=" + sRequest.errorCode);
            return;
        }
        int deviceIndex = DeviceCache.indexOfSerialKey(sRequest.deviceId);
        if (deviceIndex != -1) {
            DeviceInfo dev = DeviceCache.getDevice(deviceIndex);
            dev.flagB = true;
            DeviceCache.updateDevice(deviceIndex);
        }
        FileLogger.logError(DeviceManager.logTag, "pushSync subcribe success, error=" + sRequest.errorCode);
    }
}
