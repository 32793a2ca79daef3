// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's current
// Wi-Fi settings (message 305).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (196 bytes): 0 char[64] chSSID, 64 int nAuthtype (little-endian), 68 char[64]
 * chWEPKey1, 132 char[64] chWPAPsk; text zero-padded.
 */
public class MSG_GET_CURRENT_WIFI_RESP {
	private static final int SSID = 0, AUTH = 64, WEP_KEY1 = 68, WPA_PSK = 132, TEXT_LEN = 64;

	private final String chSSID, chWEPKey1, chWPAPsk;
	private final int nAuthtype;

	public MSG_GET_CURRENT_WIFI_RESP(byte[] data) {
		chSSID = Convert.getString(data, SSID, TEXT_LEN);
		nAuthtype = Convert.getInt(data, AUTH);
		chWEPKey1 = Convert.getString(data, WEP_KEY1, TEXT_LEN);
		chWPAPsk = Convert.getString(data, WPA_PSK, TEXT_LEN);
	}

	public String getChSSID() {
		return chSSID;
	}

	public int getnAuthtype() {
		return nAuthtype;
	}

	public String getChWEPKey1() {
		return chWEPKey1;
	}

	public String getChWPAPsk() {
		return chWPAPsk;
	}
}
