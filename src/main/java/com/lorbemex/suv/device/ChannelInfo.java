package com.lorbemex.suv.device;

import com.ankoclient.p2pclient.P2PListener;

public final class ChannelInfo {
	public Boolean muted = Boolean.FALSE;
    public int volume;
    public DeviceController.ChannelStatus status = DeviceController.ChannelStatus.CH_STATUS_STOPED;
    public int width;
    public int height;
    public int bitrate;
    
    P2PListener peer = null;
    int errorCode;
    int frameCount;
    Boolean running = Boolean.FALSE;
    int retryCount;
    long startTime;
    long endTime;
    PlaybackTime callback;
    int channelIndex;

    ChannelInfo() {
    }
}
