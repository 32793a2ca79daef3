// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's image
// parameters, as answered to a parameter request.
package com.p2p;

import com.utility.Convert;

/**
 * Layout (little-endian ints, 24 bytes): 0 nResolution (code, see RESOLUTIONS), 4 nBright,
 * 8 nContrast, 12 nSaturation (0..255 each), 16 nFlip (0 none, 1 flip, 2 mirror, 3 both),
 * 20 nIRLed (0 off, 1 on, 2 auto).
 */
public class MSG_GET_CAMERA_PARAM_RESP {
	private static final int RESOLUTION = 0, BRIGHT = 4, CONTRAST = 8, SATURATION = 12, FLIP = 16,
			IR = 20, MY_LEN = 24;
	/** Resolution codes 0..3. */
	private static final String[] RESOLUTIONS = { "320x240", "640x480", "1280x720", "1920x1080" };

	public int nResolution;
	private final int nBright, nContrast, nSaturation, nFlip, nIRLed;

	public MSG_GET_CAMERA_PARAM_RESP(byte[] data) {
		nResolution = Convert.getInt(data, RESOLUTION);
		nBright = Convert.getInt(data, BRIGHT);
		nContrast = Convert.getInt(data, CONTRAST);
		nSaturation = Convert.getInt(data, SATURATION);
		nFlip = Convert.getInt(data, FLIP);
		nIRLed = Convert.getInt(data, IR);
	}

	/** Camera side: the message in this layout. */
	public static byte[] build(int resolution, int bright, int contrast, int saturation, int flip,
			int ir) {
		byte[] b = new byte[MY_LEN];
		Convert.putInt(b, RESOLUTION, resolution);
		Convert.putInt(b, BRIGHT, bright);
		Convert.putInt(b, CONTRAST, contrast);
		Convert.putInt(b, SATURATION, saturation);
		Convert.putInt(b, FLIP, flip);
		Convert.putInt(b, IR, ir);
		return b;
	}

	public int getnBright() {
		return nBright;
	}

	public int getnContrast() {
		return nContrast;
	}

	public int getnSaturation() {
		return nSaturation;
	}

	public int getnFlip() {
		return nFlip;
	}

	/** The IR LED mode as a one-element array. */
	public int[] getnIRLed() {
		return new int[] { nIRLed };
	}

	/** The resolution as "WIDTHxHEIGHT", or "unknown" for a code outside 0..3. */
	public String getResolution() {
		return nResolution >= 0 && nResolution < RESOLUTIONS.length ? RESOLUTIONS[nResolution]
				: "unknown";
	}
}
