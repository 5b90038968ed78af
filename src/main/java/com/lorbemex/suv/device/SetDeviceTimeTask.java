/*
 * Runnable that parses a date-time string of the form year-month-day hour:minute:second, sets the
 * device clock and posts message 21 to the controller's handler. arg1 is 1 on success or -1 on
 * failure, and arg2 0 routes it to listener slot 0.
 */
package com.lorbemex.suv.device;

import android.os.Message;

import com.ankoclient.p2pclient.P2pClient;

public final class SetDeviceTimeTask implements Runnable {
  final DeviceController controller;
  final String dateTime;

  public SetDeviceTimeTask(DeviceController controller, String dateTime) {
    this.controller = controller;
    this.dateTime = dateTime;
  }

  public final void run() {
    // Expects one space between date and time; a string without one throws here, and no message is
    // posted.
    String[] dateAndTime = this.dateTime.split(" ");
    String[] date = dateAndTime[0].split("-");
    String[] time = dateAndTime[1].split(":");
    int year = Integer.parseInt(date[0]);
    // The month is sent one lower than written, so a month field of 3 goes to the device as 2.
    int month = Integer.parseInt(date[1]) - 1;
    int day = Integer.parseInt(date[2]);
    int hour = Integer.parseInt(time[0]);
    int minute = Integer.parseInt(time[1]);
    int second = Integer.parseInt(time[2]);
    Message msg = Message.obtain( this.controller.handler);
    int ret = P2pClient.Network_ClientSetDeviceTimeConfig(this.controller.sessionHandle, year, month, day, hour, minute, second);
    msg.what = 21;
    if (ret == 0)
      msg.arg1 = 1;
    else {
      msg.arg1 = -1;
    }
    msg.arg2 = 0;
    msg.sendToTarget();
  }
}
