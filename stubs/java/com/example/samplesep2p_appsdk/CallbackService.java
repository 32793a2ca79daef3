// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's background
// service and the static hooks through which LAN search results and camera events arrive.
package com.example.samplesep2p_appsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CallbackService extends Service {

	public interface ILANSearch {
		/** A camera's SEARCH_RESP; called on the searching CamObj's SDK thread. */
		void onLANSearch(byte[] pData, int nDataSize);
	}

	public interface IEvent {
		void onEvent(String pDID, int nEventType, int pUserData);
	}

	static volatile ILANSearch sLANSearch;
	static volatile IEvent sEvent;

	public static void setLANSearchInterface(ILANSearch l) {
		sLANSearch = l;
	}

	/** Kept for camera events; the stand-in camera sends none. */
	public static void setEventInterface(IEvent l) {
		sEvent = l;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
