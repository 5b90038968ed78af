/* Stand-in for the device P2P SDK (com.ankoclient.p2pclient), which can't be had here: see P2pClient. */
package com.ankoclient.p2pclient;

public class P2P_dns_info {
    public String domain_name;
    public String ip_str;
    public long validate_ts;
}
