/*
 * Sends one request as soon as it is constructed. A new background thread points the request at
 * the stored server URL, fills it with the stored device identifier and sends it asynchronously.
 * The callback shows a failure toast when no response arrives, when errorCode is nonzero or when
 * reason is not "0"; success shows nothing.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.PushPrefs;

public final class SyncManager {
  SubCancelRequest request;
  ServerUrlResolver client;
  PushPrefs store;

  public SyncManager(final Context context) {
    this.store = new PushPrefs(context);
    this.request = new SubCancelRequest(new NetMessage.Callback() {

      @Override
      public void onResult(NetMessage.BaseRequest baseRequest, int result) {
        if (baseRequest == null) {
          Toast.makeText(context, R.string.synchronous_fail, Toast.LENGTH_SHORT).show();
          return;
        }
        SubCancelRequest response = (SubCancelRequest) baseRequest;
        if (response.errorCode != 0 || !response.reason.equals("0")) {
          Toast.makeText(context, R.string.synchronous_fail, Toast.LENGTH_SHORT).show();
        }
      }
    });
    new Thread() {
      @Override
      public void run() {
        client = new ServerUrlResolver();
        client.setBaseUrl(store.getServerUrl());
        request.buildParams(store.getImei());
        client.sendAsync(request);
      }
    }.start();
  }

}
