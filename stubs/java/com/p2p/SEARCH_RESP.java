// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): a camera's reply to a
// LAN search.
package com.p2p;

import com.utility.Convert;

/** Layout (64 bytes): 0 char[64] chDID, zero-padded. */
public class SEARCH_RESP {
	private static final int DID = 0, DID_LEN = 64, MY_LEN = 64;

	private final String chDID;

	public SEARCH_RESP(byte[] data) {
		chDID = Convert.getString(data, DID, DID_LEN);
	}

	/** Camera side: the reply in this layout. */
	public static byte[] build(String did) {
		byte[] b = new byte[MY_LEN];
		Convert.putString(b, DID, DID_LEN, did);
		return b;
	}

	public String getDID() {
		return chDID;
	}
}
