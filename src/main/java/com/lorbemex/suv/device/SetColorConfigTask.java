/*
 * Runnable that writes brightness, contrast and saturation for one channel and posts message 8 to
 * the controller's handler. arg1 is 1 on success or -1 on failure, and arg2 holds the channel, so
 * that channel's listener receives it through onColorConfigSet.
 */
package com.lorbemex.suv.device;

import android.os.Message;

import com.ankoclient.p2pclient.P2pClient;

public final class SetColorConfigTask implements Runnable {
  final DeviceController controller;
  final int brightness;
  final int contrast;
  final int saturation;
  final int channel;

  /**
   * The constructor takes the channel last, while the client call takes it before the three
   * values.
   */
  public SetColorConfigTask(DeviceController controller, int brightness, int contrast, int saturation, int channel) {
    this.controller = controller;
    this.brightness = brightness;
    this.contrast = contrast;
    this.saturation = saturation;
    this.channel = channel;
  }

  public final void run() {
    System.out.println("设置颜色" + "---" + this.brightness + " " + this.contrast + " " + this.saturation);
    int ret = P2pClient.Network_ClientSetChannelColorConfig(this.controller.sessionHandle, this.channel, this.brightness, this.contrast, this.saturation);
    Message msg = Message.obtain(this.controller.handler);
    msg.what = 8;
    if (ret == 0)
      msg.arg1 = 1;
    else {
      msg.arg1 = -1;
    }
    msg.arg2 = this.channel;
    msg.sendToTarget();
  }
}
