// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's answer to a
// version request.
package com.p2p;

import com.utility.Convert;

/** Layout (64 bytes): 0 char[32] firmware version, 32 char[32] product model; zero-padded. */
public class MSG_GET_DEVICE_VERSION_RESP {
	private static final int FIRMWARE = 0, PRODUCT = 32, TEXT_LEN = 32, MY_LEN = 64;

	private final String chProductMode;

	public MSG_GET_DEVICE_VERSION_RESP(byte[] data) {
		chProductMode = Convert.getString(data, PRODUCT, TEXT_LEN);
	}

	/** Camera side: the message in this layout. */
	public static byte[] build(String firmware, String productModel) {
		byte[] b = new byte[MY_LEN];
		Convert.putString(b, FIRMWARE, TEXT_LEN, firmware);
		Convert.putString(b, PRODUCT, TEXT_LEN, productModel);
		return b;
	}

	/** The product model, e.g. "SN-622PT2". */
	public String getProductMode() {
		return chProductMode;
	}
}
