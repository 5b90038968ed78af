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
    int type = 1;
    int version;
    String name;
    String description;
    String location;
    int flag;
    String token;
    String secret;
    int count;

    public CloudSync(final Context context, int version, String name, String description, String location,
        String token, String secret) {
        this.version = version;
        this.name = name;
        this.description = description;
        this.location = location;
        this.flag = 0;
        this.token = token;
        this.secret = secret;
        this.count = 0;
        store = new PushPrefs(context);
        request = new DeviceSync(new Callback() {
                @Override
                public void onResult(BaseRequest request, int resultCode) {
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
                    httpClient.setBaseUrl(store.getServerUrl());
                    request.addDevice(type, version, CloudSync.this.name, CloudSync.this.description, CloudSync.this.location,
                        flag, count, token, secret);
                    httpClient.sendAsync(request);
                };
            }.start();
    }
}
