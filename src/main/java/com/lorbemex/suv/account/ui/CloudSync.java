/*
 * Registers one device with the cloud account as soon as it is constructed. The constructor stores
 * the device fields and builds a DeviceSync request whose callback shows a success or failure
 * toast. It then starts a thread that points a ServerUrlResolver at the saved server URL, fills
 * the request and sends it. No further call is needed, and each instance sends exactly one
 * request.
 */
package com.lorbemex.suv.account.ui;

import android.content.Context;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.PushPrefs;

public final class CloudSync {
    PushPrefs store;
    DeviceSync request;
    ServerUrlResolver httpClient;
    /**
     * Sent as the operation parameter; nothing in this class changes it from 1.
     */
    int operation = 1;
    int userId;
    String deviceId;
    String deviceName;
    String deviceIp;
    int devicePort;
    String deviceUserName;
    String devicePassword;
    int deviceChannel;

    public CloudSync(final Context context, int userId, String deviceId, String deviceName, String deviceIp,
        String deviceUserName, String devicePassword) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceIp = deviceIp;
        // Port and channel are always sent as 0 from this class.
        this.devicePort = 0;
        this.deviceUserName = deviceUserName;
        this.devicePassword = devicePassword;
        this.deviceChannel = 0;
        store = new PushPrefs(context);
        request = new DeviceSync(new Callback() {
                @Override
                public void onResult(BaseRequest request, int resultCode) {
                    // Starts as the failure message. Only error codes 603, 604 and 605 switch it
                    // to the success message, and a null request keeps failure.
                    int stringID = R.string.cloud_synchronous_failed;

                    if (request != null) {
                        final DeviceSync deviceSync = (DeviceSync)request;

                        if ((deviceSync.errorCode == 603) || (deviceSync.errorCode == 604) || (deviceSync.errorCode == 605)) {
                            stringID = R.string.cloud_synchronous_success;
                        }
                    }

                    Toast.makeText(context, stringID, Toast.LENGTH_SHORT).show();
                }
            });

        new Thread() {
                @Override
                public void run() {
                    httpClient = new ServerUrlResolver();
                    // The base URL is read from PushPrefs at send time, inside the background
                    // thread.
                    httpClient.setBaseUrl(store.getServerUrl());
                    request.addDevice(operation, userId, CloudSync.this.deviceId, CloudSync.this.deviceName, CloudSync.this.deviceIp,
                        devicePort, deviceChannel, deviceUserName, devicePassword);
                    httpClient.sendAsync(request);
                };
            }.start();
    }
}
