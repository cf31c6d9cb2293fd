/*
 * Static helpers that hex-dump a byte array to the debug log and turn an IPv4 address held in an
 * int or long into dotted text, printing the lowest byte first.
 */
package com.mivato;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class ELBtTools {
	static void printByte(String tag, byte[] tmpData)
	{
		String msg = "";
		for (int i = 0; i < tmpData.length; i++) 
		{
			msg += String.format("%02x ", tmpData[i]);
		}

		debug.e(tag, msg);
	}
	
	/**
	 * Returns null when the Wi-Fi connection reports address 0, so callers must handle a missing
	 * address.
	 */
	static String getlocalip(Context mContext) {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		debug.e("LedoBleSDK", "int ip " + ipAddress);

		if (ipAddress == 0) return null;

		// the address is stored little-endian
		int a = ipAddress & 0xff;
		int b = (ipAddress >> 8) & 0xff;
		int c = (ipAddress >> 16) & 0xff;
		int d = (ipAddress >> 24) & 0xff;

		return a + "." + b + "." + c + "." + d;
	}

	static  String long2ip(long ip) {
		int[] b = new int[4];
		b[0] = (int) ((ip >> 24) & 0xff);
		b[1] = (int) ((ip >> 16) & 0xff);
		b[2] = (int) ((ip >> 8) & 0xff);
		b[3] = (int) (ip & 0xff);
		String x = Integer.toString(b[3]) + "." + Integer.toString(b[2]) + "."
				+ Integer.toString(b[1]) + "." + Integer.toString(b[0]);

		return x;
	}
	
}
