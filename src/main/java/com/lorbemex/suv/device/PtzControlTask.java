/*
 * Runnable that sends one PTZ command and its info value for a channel on the controller's
 * session. It passes 0 as the last argument and discards the result.
 */
package com.lorbemex.suv.device;

import com.ankoclient.p2pclient.P2pClient;

public final class PtzControlTask implements Runnable {
  final DeviceController controller;
  final int channel;
  final int command;
  final int info;

  public PtzControlTask(DeviceController controller, int channel, int command, int info) {
    this.controller = controller;
    this.channel = channel;
    this.command = command;
    this.info = info;
  }

  public final void run() {
    // sessionHandle is read when the task runs, so a session dropped after queuing sends -1.
    P2pClient.Network_ClientPTZControl(this.controller.sessionHandle, this.channel, this.command, this.info, 0);
  }
}
