/*
 * Runnable that writes a NetworkConfig on the controller's session and posts message 18 to its
 * handler. arg1 is 1 on success or -1 on failure, and arg2 0 sends it to listener slot 0's
 * onNetworkConfigSet.
 */
package com.lorbemex.suv.device;

import android.os.Message;

import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2pClient;

public final class SetNetworkConfigTask implements Runnable {
  final DeviceController controller;
  final NetworkConfig config;

  public SetNetworkConfigTask(DeviceController controller, NetworkConfig config) {
    this.controller = controller;
    this.config = config;
  }

  public final void run() {
    System.out.println("设置网络参数-----------");
    Message msg = Message.obtain(controller.handler);
    msg.what = 18;
    int ret = P2pClient.Network_ClientSetNetworkConfig(controller.sessionHandle, this.config);
    if (ret == 0)
      msg.arg1 = 1;
    else {
      msg.arg1 = -1;
    }
    msg.arg2 = 0;
    msg.sendToTarget();
  }
}
