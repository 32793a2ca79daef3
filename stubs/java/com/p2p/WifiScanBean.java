// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's bean holding
// one network of a camera's Wi-Fi scan, filled from SEP2P_RESULT_WIFI_INFO.
package com.p2p;

public class WifiScanBean {
	private String did, ssid, mac;
	private int security, dbm0, dbm1, mode;

	public void setDid(String v) { did = v; }

	public void setSsid(String v) { ssid = v; }

	public void setSecurity(int v) { security = v; }

	public void setDbm0(int v) { dbm0 = v; }

	public void setMac(String v) { mac = v; }

	public void setMode(int v) { mode = v; }

	public void setDbm1(int v) { dbm1 = v; }
}
