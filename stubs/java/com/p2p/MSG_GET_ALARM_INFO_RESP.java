// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's alarm
// settings (message 385).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (little-endian ints, 140 bytes). Motion zones z = 0..3 at z * 24: enabled (0/1),
 * sensitivity, x, y, width, height. Then 96 input alarm on, 100 input level, 104 output on alarm,
 * 108 go to preset on alarm, 112 preset number, 116 picture to e-mail, 120 picture to SD,
 * 124 record to SD, 128 picture to FTP, 132 record to FTP, 136 audio alarm sensitivity.
 * Flags are 0 = off, anything else = on. A short array reads as zeros past its end.
 */
public class MSG_GET_ALARM_INFO_RESP {
	private static final int ZONE_INTS = 6, IO_IN = 24, IO_LEVEL = 25, IO_OUT = 26, PRESET_ON = 27,
			PRESET = 28, MAIL = 29, PIC_SD = 30, REC_SD = 31, PIC_FTP = 32, REC_FTP = 33, AUDIO = 34,
			INTS = 35;

	private final int[] v = new int[INTS];

	public void setData(byte[] data) {
		for (int i = 0; i < INTS; i++) {
			v[i] = Convert.getInt(data, i * 4);
		}
	}

	private int zone(int z, int field) {
		return v[z * ZONE_INTS + field];
	}

	public boolean get_md_alarm(int z) {
		return zone(z, 0) != 0;
	}

	public int get_md_sensitivity(int z) {
		return zone(z, 1);
	}

	public int get_md_x(int z) {
		return zone(z, 2);
	}

	public int get_md_y(int z) {
		return zone(z, 3);
	}

	public int get_md_width(int z) {
		return zone(z, 4);
	}

	public int get_md_height(int z) {
		return zone(z, 5);
	}

	public boolean is_io_in_alarm() {
		return v[IO_IN] != 0;
	}

	public boolean is_io_in_level() {
		return v[IO_LEVEL] != 0;
	}

	public boolean is_io_out() {
		return v[IO_OUT] != 0;
	}

	public boolean is_presetbit_alarm() {
		return v[PRESET_ON] != 0;
	}

	public int get_presetbit() {
		return v[PRESET];
	}

	public boolean is_pic_to_email() {
		return v[MAIL] != 0;
	}

	public boolean is_pic_to_sd() {
		return v[PIC_SD] != 0;
	}

	public boolean is_record_to_sd() {
		return v[REC_SD] != 0;
	}

	public boolean is_pic_to_ftp() {
		return v[PIC_FTP] != 0;
	}

	public boolean is_record_to_ftp() {
		return v[REC_FTP] != 0;
	}

	public int get_audio_sensitivity() {
		return v[AUDIO];
	}
}
