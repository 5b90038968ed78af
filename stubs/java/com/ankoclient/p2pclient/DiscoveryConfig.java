/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class DiscoveryConfig {
    public String p2p_id;
    public String ip_address;
    public int port;
    public String mac;
    public int p2p_port, device_type, reserve, reserve1;
    public String username, wifi_ipaddr;
}
