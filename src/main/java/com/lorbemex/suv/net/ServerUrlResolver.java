/*
 * Sets the base URL from a hostname lookup that runs on a background thread. When no result is
 * ready, a fixed fallback address is used instead.
 */
package com.lorbemex.suv.net;

import com.lorbemex.suv.net.request.AbsNetService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ServerUrlResolver extends AbsNetService {
	InetAddress resolvedAddress=null;

	public ServerUrlResolver() {
		(new Thread() {
			public final void run() {
				try {
					resolvedAddress = InetAddress.getByName("push.server.example");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try {
			// The constructor waits only 200 ms; a lookup still running after that leaves the
			// fallback URL in place.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String url = "http://203.0.113.10:9999";
		if (resolvedAddress != null) {
			// InetAddress.toString gives "host/literal", so index 1 is the IP literal.
			String[] ipString = resolvedAddress.toString().split("/");
			url = "http://" + ipString[1] + ":9999";	
		}
		setBaseUrl(url);
	}
}
