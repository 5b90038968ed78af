/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class ChannelConfig {
    public static final String[] CODE_RATE = {"256", "512", "768", "1024", "2048", "4096"};
    public static final String[] IPC_TYPE = {"Private", "ONVIF"};
    private static final String[] RESOLUTION = {"CIF", "D1", "720P", "1080P"};

    public int video_channel, ipcam_resolution, is_ipcam, ipcam_port, ipcam_channel, ipcam_ipaddr, ipcam_type;
    public String ipcam_username, ipcam_password;
    public int framerate, prerecord_time, delayrecord_time, bitrate, resolution, motion_en, motion_senstivity, RecordSourceType;

    public String getResolutionText(int value) {
        return value >= 0 && value < RESOLUTION.length ? RESOLUTION[value] : String.valueOf(value);
    }
}
