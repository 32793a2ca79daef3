// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's bean holding
// a camera's alarm settings, filled from MSG_GET_ALARM_INFO_RESP.
package com.p2p;

public class AlarmBean {
	private String did;
	private final byte[] motionArmed = new byte[4];
	private final byte[] motionSensitivity = new byte[4];
	private final int[] mdX = new int[4], mdY = new int[4], mdW = new int[4], mdH = new int[4];
	private int inputArmed, ioinLevel, iolinkage, alermpresetsit, mail, snapshot, record,
			ftpsnapshot, ftprecord, audioAlarmSensitivity, uploadInterval;

	public void setDid(String did) { this.did = did; }

	/** The four zones' motion alarm flags (0 = off). */
	public byte[] getMotion_armed() { return motionArmed; }

	public void setMotion_armed0(byte v) { motionArmed[0] = v; }

	public void setMotion_armed1(byte v) { motionArmed[1] = v; }

	public void setMotion_armed2(byte v) { motionArmed[2] = v; }

	public void setMotion_armed3(byte v) { motionArmed[3] = v; }

	public void setMotion_sensitivity0(byte v) { motionSensitivity[0] = v; }

	public void setMotion_sensitivity1(byte v) { motionSensitivity[1] = v; }

	public void setMotion_sensitivity2(byte v) { motionSensitivity[2] = v; }

	public void setMotion_sensitivity3(byte v) { motionSensitivity[3] = v; }

	public void setmd_x(int z0, int z1, int z2, int z3) { set(mdX, z0, z1, z2, z3); }

	public void setmd_y(int z0, int z1, int z2, int z3) { set(mdY, z0, z1, z2, z3); }

	public void setmd_w(int z0, int z1, int z2, int z3) { set(mdW, z0, z1, z2, z3); }

	public void setmd_h(int z0, int z1, int z2, int z3) { set(mdH, z0, z1, z2, z3); }

	private static void set(int[] a, int z0, int z1, int z2, int z3) {
		a[0] = z0;
		a[1] = z1;
		a[2] = z2;
		a[3] = z3;
	}

	public int getInput_armed() { return inputArmed; }

	public void setInput_armed(int v) { inputArmed = v; }

	public void setIoin_level(int v) { ioinLevel = v; }

	public void setIolinkage(int v) { iolinkage = v; }

	public void setAlermpresetsit(int v) { alermpresetsit = v; }

	public void setMail(int v) { mail = v; }

	public void setSnapshot(int v) { snapshot = v; }

	public void setRecord(int v) { record = v; }

	public void setFtpsnapshot(int v) { ftpsnapshot = v; }

	public void setFtprecord(int v) { ftprecord = v; }

	public int getnAudioAlarmSensitivity() { return audioAlarmSensitivity; }

	public void setnAudioAlarmSensitivity(int v) { audioAlarmSensitivity = v; }

	public void setUpload_interval(int v) { uploadInterval = v; }
}
