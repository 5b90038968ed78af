/*
 * Holds per-channel playback and control state as plain fields with no logic; status starts at
 * CH_STATUS_STOPED and both pending flags start at FALSE.
 */
package com.lorbemex.suv.device;

import com.ankoclient.p2pclient.P2PListener;

public final class ChannelInfo {
	public Boolean controlPending = Boolean.FALSE;
    public int streamIndex;
    public DeviceController.ChannelStatus status = DeviceController.ChannelStatus.CH_STATUS_STOPED;
    public int width;
    public int controlValue;
    public int controlCommand;
    
    P2PListener peer = null;
    int errorCode;
    int frameCount;
    Boolean seekPending = Boolean.FALSE;
    int streamOpen;
    long startTime;
    long endTime;
    PlaybackTime playbackTime;
    int channelIndex;

    /**
     * Package-private, so only code in this package can create instances.
     */
    ChannelInfo() {
    }
}
