// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): one recording on the
// camera's card, as a record of the day listing (message 425).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (MY_LEN = 204 bytes): 0 char[32] chStartTime, 32 char[32] chEndTime (both
 * "yyyy-MM-dd HH:mm:ss"), 64 int nRecType, 68 char[128] chFilePath, 196 int nFileSize_KB,
 * 200 int nTimeLen_sec. Ints little-endian, text zero-padded.
 */
public class REC_FILE_INFO {
	public static final int MY_LEN = 204;
	private static final int START = 0, END = 32, TIME_LEN = 32, TYPE = 64, PATH = 68,
			PATH_LEN = 128, SIZE = 196, LENGTH = 200;

	private final String chStartTime, chEndTime, chFilePath;
	private final int nRecType, nFileSize_KB, nTimeLen_sec;

	/** Reads the record starting at offset in data. */
	public REC_FILE_INFO(byte[] data, int offset) {
		chStartTime = Convert.getString(data, offset + START, TIME_LEN);
		chEndTime = Convert.getString(data, offset + END, TIME_LEN);
		nRecType = Convert.getInt(data, offset + TYPE);
		chFilePath = Convert.getString(data, offset + PATH, PATH_LEN);
		nFileSize_KB = Convert.getInt(data, offset + SIZE);
		nTimeLen_sec = Convert.getInt(data, offset + LENGTH);
	}

	/** Camera side: writes one record at offset in b. */
	public static void write(byte[] b, int offset, String start, String end, int type, String path,
			int sizeKb, int lengthSec) {
		Convert.putString(b, offset + START, TIME_LEN, start);
		Convert.putString(b, offset + END, TIME_LEN, end);
		Convert.putInt(b, offset + TYPE, type);
		Convert.putString(b, offset + PATH, PATH_LEN, path);
		Convert.putInt(b, offset + SIZE, sizeKb);
		Convert.putInt(b, offset + LENGTH, lengthSec);
	}

	public String getchStartTime() {
		return chStartTime;
	}

	public String getchEndTime() {
		return chEndTime;
	}

	public int getchnRecType() {
		return nRecType;
	}

	public String getchFilePath() {
		return chFilePath;
	}

	public int getnFileSize_KB() {
		return nFileSize_KB;
	}

	public int getnTimeLen_sec() {
		return nTimeLen_sec;
	}
}
