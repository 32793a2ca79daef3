// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): its byte helpers.
// Every message struct in com.p2p reads and writes its fields through these, so the camera side
// and the parsers share one encoding: little-endian 32-bit ints, fixed-size zero-padded UTF-8 text.
package com.utility;

import java.nio.charset.StandardCharsets;

public final class Convert {

	private Convert() {
	}

	/** The first four bytes as a little-endian int. */
	public static int byteArrayToInt_Little(byte[] b) {
		return getInt(b, 0);
	}

	/** Little-endian int at off; bytes past the end of b count as 0. */
	public static int getInt(byte[] b, int off) {
		int v = 0;
		for (int i = 3; i >= 0; i--) {
			int k = off + i;
			v = (v << 8) | (k >= 0 && k < b.length ? b[k] & 0xff : 0);
		}
		return v;
	}

	public static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >>> (8 * i));
		}
	}

	/** Text of a len-byte field at off, up to its first 0 byte (or the field's or array's end). */
	public static String getString(byte[] b, int off, int len) {
		int end = Math.min(off + len, b.length);
		int i = off;
		while (i < end && b[i] != 0) {
			i++;
		}
		return i > off ? new String(b, off, i - off, StandardCharsets.UTF_8) : "";
	}

	/** Writes s into a len-byte field at off, cut to fit and zero-padded. */
	public static void putString(byte[] b, int off, int len, String s) {
		byte[] t = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		int n = Math.min(t.length, len);
		System.arraycopy(t, 0, b, off, n);
		for (int i = n; i < len; i++) {
			b[off + i] = 0;
		}
	}
}
