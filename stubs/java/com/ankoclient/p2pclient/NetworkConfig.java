/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class NetworkConfig {
    public int ip, gateway, submask, dns1, dns2;
    public int http_port, cmd_port, data_port, mobile_port;
    public int dhcp_enable, p2p_enable, upnp_enable;
    public String mac;

    /** "a.b.c.d" packed with the first octet in the low byte. */
    public static int ipToInt(String dotted) {
        String[] parts = dotted.trim().split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        return value;
    }
}
