/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public interface P2PListener {
    int onResult(int code, String mac, int channelCount);
    void onStopped();
    void onChannelConfig(ChannelConfig config);
    void onColorConfig(ColorConfig config);
    void onDeviceConfig(DeviceExConfig config);
    void onFrame(FramePacket packet);
    void onNetworkConfig(NetworkConfig config);
    void onVoiceData(byte[] data);
    void onColorConfigSet(int result);
    void onDeviceConfigSet(int result);
    void onNetworkConfigSet(int result);
    void onChannelConfigSet(int result);
    void onDeviceTimeSet(int result);
}
