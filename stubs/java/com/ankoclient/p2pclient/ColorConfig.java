/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class ColorConfig {
    public int brightness, contrast, saturation;
}
