// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the days of a month
// that have recordings (message 423).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (little-endian ints, 8 bytes): 0 nYearMonth (yyyymm), 4 nChDay (bit d - 1 set when day
 * d of that month has recordings).
 */
public class MSG_GET_REMOTE_REC_DAY_BY_MONTH_RESP {
	private static final int DAYS = 4;

	private final int nChDay;

	public MSG_GET_REMOTE_REC_DAY_BY_MONTH_RESP(byte[] data) {
		nChDay = Convert.getInt(data, DAYS);
	}

	public int getnChDay() {
		return nChDay;
	}
}
