package com.lorbemex.suv.device;

import com.ankoclient.p2pclient.P2pClient;

/**
 * Runs one PTZ command on the controller's session. The last client argument is always 0 and the
 * result is ignored.
 */
public final class PtzControlTask implements Runnable {
  final DeviceController controller;
  final int command;
  final int speed;
  final int parameter;

  public PtzControlTask(DeviceController controller, int command, int speed, int parameter) {
    this.controller = controller;
    this.command = command;
    this.speed = speed;
    this.parameter = parameter;
  }

  public final void run() {
    P2pClient.Network_ClientPTZControl(this.controller.sessionHandle, this.command, this.speed, this.parameter, 0);
  }
}
