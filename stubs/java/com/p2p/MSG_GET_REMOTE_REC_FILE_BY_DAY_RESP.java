// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the header of the
// camera's answer listing one day's recordings (message 425).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (little-endian ints, MY_LEN = 16 bytes): 0 nResult (0 = ok), 4 nFileTotalNum (files of
 * that day), 8 nBeginNoOfThisTime, 12 nEndNoOfThisTime (numbers of the first and last file
 * carried, inclusive, counted from 1). The REC_FILE_INFO records follow, REC_FILE_INFO.MY_LEN
 * bytes each.
 */
public class MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP {
	public static final int MY_LEN = 16;
	private static final int RESULT = 0, TOTAL = 4, BEGIN = 8, END = 12;

	private final int nResult, nFileTotalNum, nBeginNoOfThisTime, nEndNoOfThisTime;

	public MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP(byte[] data) {
		nResult = Convert.getInt(data, RESULT);
		nFileTotalNum = Convert.getInt(data, TOTAL);
		nBeginNoOfThisTime = Convert.getInt(data, BEGIN);
		nEndNoOfThisTime = Convert.getInt(data, END);
	}

	/**
	 * Camera side: a message with this header and room for count records after it, to be filled
	 * with REC_FILE_INFO.write.
	 */
	public static byte[] build(int result, int total, int begin, int end, int count) {
		byte[] b = new byte[MY_LEN + count * REC_FILE_INFO.MY_LEN];
		Convert.putInt(b, RESULT, result);
		Convert.putInt(b, TOTAL, total);
		Convert.putInt(b, BEGIN, begin);
		Convert.putInt(b, END, end);
		return b;
	}

	public int getnResult() {
		return nResult;
	}

	public int getnFileTotalNum() {
		return nFileTotalNum;
	}

	public int getnBeginNoOfThisTime() {
		return nBeginNoOfThisTime;
	}

	public int getnEndNoOfThisTime() {
		return nEndNoOfThisTime;
	}
}
