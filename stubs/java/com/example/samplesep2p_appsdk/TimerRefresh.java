// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's refresh timer.
// The app only creates and stops it and never starts it, so it never ticks.
package com.example.samplesep2p_appsdk;

public class TimerRefresh {

	public interface IUpdate {
		void onTimerUpdate();
	}

	private final IUpdate mUpdate;
	private boolean mStopped;

	public TimerRefresh(IUpdate update) {
		mUpdate = update;
	}

	public synchronized void stopTimer() {
		mStopped = true;
	}
}
