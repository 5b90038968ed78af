/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class DeviceBasicInfo {
    public int video_analog_cnt_max, video_digital_cnt_max;
    public String mac;
    public int board_type;
    public String board_name;
    public String software_version;
    public int merge_ability;
}
