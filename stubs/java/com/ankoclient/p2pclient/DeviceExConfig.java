/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class DeviceExConfig {
    public int year, month, day, hour, minute, second;
    public int timezone_hour, timezone_min;
    public int ntp_enable;
    public int disk_cfg;
    public int video_standard;
    public String dvr_name;
}
