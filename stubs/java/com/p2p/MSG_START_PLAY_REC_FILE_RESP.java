// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the camera's answer to a
// request to play a recording (message 427).
package com.p2p;

import com.utility.Convert;

/**
 * Layout (136 bytes): 0 int nResult (0 = playing, -1 = no such recording or not connected),
 * 4 int nAudioParam (0 = the recording has no audio track), 8 char[128] chFilePath.
 */
public class MSG_START_PLAY_REC_FILE_RESP {
	private static final int RESULT = 0, AUDIO = 4, PATH = 8, PATH_LEN = 128, MY_LEN = 136;

	private final int nResult, nAudioParam;
	private final String chFilePath;

	public MSG_START_PLAY_REC_FILE_RESP(byte[] data) {
		nResult = Convert.getInt(data, RESULT);
		nAudioParam = Convert.getInt(data, AUDIO);
		chFilePath = Convert.getString(data, PATH, PATH_LEN);
	}

	/** Camera side: the message in this layout. */
	public static byte[] build(int result, int audioParam, String path) {
		byte[] b = new byte[MY_LEN];
		Convert.putInt(b, RESULT, result);
		Convert.putInt(b, AUDIO, audioParam);
		Convert.putString(b, PATH, PATH_LEN, path);
		return b;
	}

	public int getnResult() {
		return nResult;
	}

	public int getnAudioParam() {
		return nAudioParam;
	}

	public String getchFilePath() {
		return chFilePath;
	}
}
