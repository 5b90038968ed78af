/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class FramePacket {
    public int stream;
    public int channel;
    public int frame_type;
    public int encode_type;
    public int frame_no;
    public int width;
    public int height;
    public int ts_sec;
    public int ts_usec;
    public byte[] data;
}
