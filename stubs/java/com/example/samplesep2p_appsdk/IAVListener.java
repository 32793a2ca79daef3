// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the listener a CamObj
// reports to. All three are called on the CamObj's own SDK thread.
package com.example.samplesep2p_appsdk;

import android.graphics.Bitmap;

public interface IAVListener {
	/**
	 * A message from the camera: 256 = connection status (payload: the status as a little-endian
	 * int; getStatus() gives the same), 337 = date/time, 425 = a day's recordings, 427 = playback
	 * started. nMsgSize is pMsg.length.
	 */
	void updateMsg(Object obj, int nMsgType, byte[] pMsg, int nMsgSize, int pUserData);

	/** The live picture's size, sent when the live stream starts. */
	void updateFrameInfo(Object obj, int nWidth, int nHeigh);

	/** Each decoded frame (live or playback); rawVideoData is null. */
	void updateBmpFrame(Object obj, byte[] rawVideoData, Bitmap bmp);
}
