/*
 * Keeps network settings as byte arrays. parseAndSet turns a dotted-quad string into four bytes
 * and stores them in the field chosen by iField (0 address, 1 gateway, 2 netmask, 3 DNS1, 4 DNS2).
 * It returns false on a wrong part count or a part outside 0 to 255.
 */
package com.lorbemex.suv.model;

import com.lorbemex.suv.util.FileLogger;

// IP地址设置
public final class IpAddressConfig {

	// 输入参数
	public byte[] address = new byte[4]; // 本机IP地址
	public byte[] buffer = new byte[32];
	public byte[] gateway = new byte[4]; // 网关
	public byte[] dns1 = new byte[4]; // DNS1
	public byte[] dns2 = new byte[4]; // DNS2
	public byte[] netmask = new byte[4]; // 子网掩码
	public byte[] macAddress = new byte[6]; // MAC地址

	public final boolean parseAndSet(final String strIp, final int iField) {
		byte[] temp = new byte[4];
		String[] tokens = strIp.split("\\.");

		if (4 != tokens.length)
			return false;
		// 解析校验
		for (int i = 0; i < 4; ++i) {
			if (Integer.parseInt(tokens[i], 10) > 255
					|| Integer.parseInt(tokens[i], 10) < 0)
				return false;

			temp[i] = (byte) Integer.parseInt(tokens[i], 10);
			FileLogger.logError("temp[i]", "" + temp[i]);

		}

		switch (iField) {
		case 0:
			this.address = temp;
			break;
		case 1:
			this.gateway = temp;
			break;
		case 2:
			// 子网掩码校验
			for (int i = 0; i < 4; ++i) {
				if ((byte) 0xFF != temp[i] && 0 != temp[i])
					return false;
			}
			for (int i = 0; i < 3; ++i) {
				if (temp[i + 1] < temp[i]) {
					return false;
				}
			}
			if (0 != temp[3]) {
				return false;
			}

			this.netmask = temp;
			break;
		case 3:
			this.dns1 = temp;
			break;
		case 4:
			this.dns2 = temp;
			break;
		}

		return true;
	}
}
