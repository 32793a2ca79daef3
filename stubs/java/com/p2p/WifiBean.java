// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's bean holding
// a camera's current Wi-Fi settings, filled from MSG_GET_CURRENT_WIFI_RESP.
package com.p2p;

public class WifiBean {
	private String did, ssid, key1, key2, key3, key4, wpaPsk;
	private int enable, channel, mode, authtype, encryp, keyformat, defkey, key1Bits, key2Bits,
			key3Bits, key4Bits;

	public void setDid(String v) { did = v; }

	public void setEnable(int v) { enable = v; }

	public void setSsid(String v) { ssid = v; }

	public void setChannel(int v) { channel = v; }

	public void setMode(int v) { mode = v; }

	public void setAuthtype(int v) { authtype = v; }

	public void setEncryp(int v) { encryp = v; }

	public void setKeyformat(int v) { keyformat = v; }

	public void setDefkey(int v) { defkey = v; }

	public void setKey1(String v) { key1 = v; }

	public void setKey2(String v) { key2 = v; }

	public void setKey3(String v) { key3 = v; }

	public void setKey4(String v) { key4 = v; }

	public void setKey1_bits(int v) { key1Bits = v; }

	public void setKey2_bits(int v) { key2Bits = v; }

	public void setKey3_bits(int v) { key3Bits = v; }

	public void setKey4_bits(int v) { key4Bits = v; }

	public void setWpa_psk(String v) { wpaPsk = v; }
}
