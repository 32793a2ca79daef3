// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's answer to a
// date/time request (message 337).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (little-endian, 8 bytes): 0 int nSecToNow (camera clock, UTC epoch seconds),
 * 4 int nSecTimeZone (camera zone, seconds east of UTC).
 */
public class MSG_GET_DATETIME_RESP {
	private static final int SEC_TO_NOW = 0, SEC_TIME_ZONE = 4, MY_LEN = 8;

	private final int nSecToNow, nSecTimeZone;

	public MSG_GET_DATETIME_RESP(byte[] data) {
		nSecToNow = Convert.getInt(data, SEC_TO_NOW);
		nSecTimeZone = Convert.getInt(data, SEC_TIME_ZONE);
	}

	/** Camera side: the message in this layout. */
	public static byte[] build(int secToNow, int secTimeZone) {
		byte[] b = new byte[MY_LEN];
		Convert.putInt(b, SEC_TO_NOW, secToNow);
		Convert.putInt(b, SEC_TIME_ZONE, secTimeZone);
		return b;
	}

	public int getnSecToNow() {
		return nSecToNow;
	}

	public int getnSecTimeZone() {
		return nSecTimeZone;
	}
}
