// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): one network of the
// camera's Wi-Fi scan (message 309 carries a count and then these records).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (204 bytes): 0 char[128] SSID, 128 char[60] MAC, 188 int auth type, 192 int dbm0,
 * 196 int dbm1, 200 int mode. Ints little-endian, text zero-padded. The signal levels are ints
 * in the layout and are handed out as their decimal text.
 */
public class SEP2P_RESULT_WIFI_INFO {
	private static final int SSID = 0, SSID_LEN = 128, MAC = 128, MAC_LEN = 60, AUTH = 188,
			DBM0 = 192, DBM1 = 196, MODE = 200;

	private final String ssid, mac;
	private final int authType, dbm0, dbm1, mode;

	public SEP2P_RESULT_WIFI_INFO(byte[] data) {
		ssid = Convert.getString(data, SSID, SSID_LEN);
		mac = Convert.getString(data, MAC, MAC_LEN);
		authType = Convert.getInt(data, AUTH);
		dbm0 = Convert.getInt(data, DBM0);
		dbm1 = Convert.getInt(data, DBM1);
		mode = Convert.getInt(data, MODE);
	}

	public String getSSID() {
		return ssid;
	}

	public String getMac() {
		return mac;
	}

	public int getAuthType() {
		return authType;
	}

	public String getdbmo() {
		return Integer.toString(dbm0);
	}

	public String getdbm1() {
		return Integer.toString(dbm1);
	}

	public int getMode() {
		return mode;
	}
}
