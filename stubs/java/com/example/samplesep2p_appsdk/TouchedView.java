// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): the SDK's video view,
// an ImageView showing the attached camera's frames as BitmapDrawables.
package com.example.samplesep2p_appsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

public class TouchedView extends ImageView {
	private CamObj mCam;
	/** The newest frame not yet shown; frames arriving faster than the UI shows them replace it. */
	private final AtomicReference<Bitmap> mPending = new AtomicReference<>();
	private final Runnable mShow = new Runnable() {
		@Override
		public void run() {
			Bitmap b = mPending.getAndSet(null);
			if (b != null) {
				setImageDrawable(new BitmapDrawable(getResources(), b));
			}
		}
	};

	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Black until the first frame, so the drawable is always a BitmapDrawable.
		if (getDrawable() == null) {
			Bitmap black = Bitmap.createBitmap(CamObj.FRAME_W, CamObj.FRAME_H, Bitmap.Config.ARGB_8888);
			black.eraseColor(Color.BLACK);
			setImageDrawable(new BitmapDrawable(getResources(), black));
		}
	}

	public void attachCamera(CamObj cam) {
		deattachCamera();
		mCam = cam;
		cam.addView(this);
	}

	public void deattachCamera() {
		if (mCam != null) {
			mCam.removeView(this);
			mCam = null;
		}
	}

	/** Called on the camera's SDK thread; the frame is shown on this view's UI thread. */
	void showFrame(Bitmap frame) {
		if (mPending.getAndSet(frame) == null) {
			post(mShow);
		}
	}
}
