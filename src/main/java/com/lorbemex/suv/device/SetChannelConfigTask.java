/*
 * Runnable that writes a ChannelConfig to one channel and reports back through the controller's
 * handler. It posts message 20 with arg1 1 on success or -1 on failure, and handler passes that to
 * the channel listener's onChannelConfigSet.
 */
package com.lorbemex.suv.device;

import android.os.Message;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.P2pClient;

public final class SetChannelConfigTask implements Runnable {
  final DeviceController controller;
  final int channel;
  final ChannelConfig config;

  public SetChannelConfigTask(DeviceController controller, int channel, ChannelConfig config) {
    this.controller = controller;
    this.channel = channel;
    this.config = config;
  }

  public final void run() {
    Message msg = Message.obtain( this.controller.handler);
    msg.what = 20;
    int ret = P2pClient.Network_ClientSetChannelConfig(this.controller.sessionHandle, this.channel, this.config);
    if (ret == 0)
      msg.arg1 = 1;
    else {
      msg.arg1 = -1;
    }
    // arg2 selects which channel's listener handler calls.
    msg.arg2 = this.channel;
    msg.sendToTarget();
  }
}
