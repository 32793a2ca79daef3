// Stand-in for the camera vendor's P2P SDK (a device; not the real SDK): CamObj, one camera
// connection, together with the simulated camera behind it.
package com.example.samplesep2p_appsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import com.p2p.MSG_GET_CAMERA_PARAM_RESP;
import com.p2p.MSG_GET_DATETIME_RESP;
import com.p2p.MSG_GET_DEVICE_VERSION_RESP;
import com.p2p.MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP;
import com.p2p.MSG_START_PLAY_REC_FILE_RESP;
import com.p2p.REC_FILE_INFO;
import com.p2p.SEARCH_RESP;
import com.utility.Convert;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The camera is simulated from a JSON data file named by the system property snvideo.camera.data
 * (default stubs/camera/camera.json, relative to the working directory), read on the first
 * connect or LAN search. Requests are answered on this CamObj's own SDK thread (one daemon
 * thread), and every callback (IAVListener, the date, version and timestamp listeners, the LAN
 * search hook) is made there while this object's lock is held: once stopPlayback,
 * clearDateListeners, stopVideo or disconnectDev has returned, no further callback of that kind
 * comes. Frames reach the attached TouchedViews on their UI thread.
 */
public class CamObj {

	public interface OnGetDateTimeReceivedListener {
		void onGetDateTimeReceived(MSG_GET_DATETIME_RESP response);
	}

	public interface OnVersionInfoReceivedListener {
		void onVersionInfoReceived(MSG_GET_DEVICE_VERSION_RESP response);
	}

	public interface OnTimestampReceivedListener {
		/** Playback position, in ms from the recording's start. */
		void onTimestampReceived(long ts);
	}

	private static final String TAG = "CamObj";
	private static final String DATA_PROPERTY = "snvideo.camera.data",
			DATA_DEFAULT = "stubs/camera/camera.json";
	/** Statuses: 0 not connected, 1 connecting, 3 camera not found, 5 wrong login, 11 connected. */
	private static final int STATUS_IDLE = 0, STATUS_CONNECTING = 1, STATUS_NOT_FOUND = 3,
			STATUS_WRONG_LOGIN = 5, STATUS_CONNECTED = 11;
	private static final int MSG_STATUS = 256, MSG_DATETIME = 337, MSG_REC_FILES = 425,
			MSG_PLAYBACK = 427;
	private static final long CONNECT_MS = 300, REBOOT_MS = 1500, FRAME_MS = 250, TICK_MS = 1000;
	static final int FRAME_W = 320, FRAME_H = 180;
	/** setDateTime's zone indexes (as the app's settings page sends them), and their zones. */
	private static final int[] TZ_INDEX = { 2, 3, 4, 5, 6, 11, 15, 18, 19, 20, 24, 26, 28, 32, 35,
			43, 0, 48, 50, 52, 53, 55, 59, 61, 66, 69, 72, 75, 76 };
	private static final int[] TZ_MINUTES = { -660, -600, -540, -480, -420, -360, -300, -240, -210,
			-180, -120, -60, 0, 60, 120, 180, 210, 240, 270, 300, 330, 360, 420, 480, 540, 570, 600,
			660, 720 };

	private static volatile String sPackage;

	/** Set to save the next frame as a PNG picture; cleared once saved. */
	public volatile boolean isTakepic;

	private final ScheduledThreadPoolExecutor mSdk;
	private final List<TouchedView> mViews = new CopyOnWriteArrayList<>();

	// Everything below is guarded by this object's lock.
	private final List<OnGetDateTimeReceivedListener> mDateListeners = new ArrayList<>();
	private IAVListener mAV;
	private OnVersionInfoReceivedListener mVersionListener;
	private OnTimestampReceivedListener mTimestampListener;
	private String mDid = "", mUser = "", mPwd = "", mName = "";
	private int mStatus = STATUS_IDLE;
	/** Bumped by connect and disconnect, so late tasks of an older connection do nothing. */
	private int mSession;
	private Camera mCam;
	private boolean mVideo, mAudio, mTalk;
	private ScheduledFuture<?> mLive, mPlay;
	private int mPlayGen, mFrameNo;
	private Recording mPlayRec;
	private long mPlayMs;
	private MSG_GET_CAMERA_PARAM_RESP mParamResp;
	private MSG_GET_DATETIME_RESP mDateResp;

	public CamObj() {
		mSdk = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "CamObj-SDK");
			t.setDaemon(true);
			return t;
		});
		mSdk.setKeepAliveTime(10, TimeUnit.SECONDS);
		mSdk.allowCoreThreadTimeOut(true);
		mSdk.setRemoveOnCancelPolicy(true);
	}

	public static void initAPI(String pkg) {
		sPackage = pkg;
	}

	public synchronized void regAVListener(IAVListener l) {
		mAV = l;
	}

	public synchronized void setDid(String did) {
		mDid = did;
	}

	public synchronized String getDid() {
		return mDid;
	}

	public synchronized void setUser(String user) {
		mUser = user;
	}

	public synchronized void setPwd(String pwd) {
		mPwd = pwd;
	}

	public synchronized void setName(String name) {
		mName = name;
	}

	public synchronized int getStatus() {
		return mStatus;
	}

	/** Reports 11 (connected) or an error status through updateMsg 256 about 300 ms later. */
	public synchronized void connectDev() {
		if (mStatus == STATUS_CONNECTED || mStatus == STATUS_CONNECTING) {
			return;
		}
		final int session = ++mSession;
		mStatus = STATUS_CONNECTING;
		onSdk(CONNECT_MS, () -> {
			if (session != mSession) {
				return;
			}
			Camera cam = camera();
			if (cam == null) {
				mStatus = STATUS_NOT_FOUND;
			} else if (cam.did.equals(mDid) && cam.user.equals(mUser) && cam.password.equals(mPwd)) {
				mStatus = STATUS_CONNECTED;
				mVideo = true;
			} else {
				mStatus = STATUS_WRONG_LOGIN;
			}
			reportStatus();
			startLive();
		});
	}

	public synchronized void disconnectDev() {
		mSession++;
		mStatus = STATUS_IDLE;
		mVideo = mAudio = mTalk = false;
		stopLive();
		stopPlay();
	}

	/** The connection drops (status 1, reported) and comes back (11) about 1.5 s later. */
	public synchronized void rebootCamera() {
		if (mStatus != STATUS_CONNECTED) {
			return;
		}
		final int session = mSession;
		mStatus = STATUS_CONNECTING;
		mAudio = mTalk = false;
		stopLive();
		stopPlay();
		onSdk(0, () -> {
			if (session == mSession) {
				reportStatus();
			}
		});
		onSdk(REBOOT_MS, () -> {
			if (session == mSession) {
				mStatus = STATUS_CONNECTED;
				reportStatus();
				startLive();
			}
		});
	}

	public synchronized void startVideo() {
		mVideo = true;
		startLive();
	}

	public synchronized void stopVideo() {
		mVideo = false;
		stopLive();
	}

	public synchronized boolean isStartVideo() {
		return mVideo;
	}

	public synchronized void startAudio() {
		mAudio = true;
	}

	public synchronized void stopAudio() {
		mAudio = false;
	}

	public synchronized void startTalk() {
		mTalk = true;
	}

	public synchronized void stopTalk() {
		mTalk = false;
	}

	/** The camera answers through CallbackService's ILANSearch with a SEARCH_RESP. */
	public void startSearchInLAN() {
		onSdk(0, () -> {
			Camera cam = camera();
			CallbackService.ILANSearch l = CallbackService.sLANSearch;
			if (cam != null && l != null) {
				byte[] b = SEARCH_RESP.build(cam.did);
				l.onLANSearch(b, b.length);
			}
		});
	}

	public void getCameraParam() {
		onSdk(0, () -> {
			if (connected()) {
				mParamResp = new MSG_GET_CAMERA_PARAM_RESP(paramBytes());
			}
		});
	}

	/** The last parameters the camera answered (null before the first answer). */
	public synchronized MSG_GET_CAMERA_PARAM_RESP getParamResponse() {
		return mParamResp;
	}

	/** Sets resolution, brightness, contrast, saturation, flip and IR; 0 = done, -1 = refused. */
	public synchronized int setCameraParam(int resolution, int bright, int contrast,
			int saturation, int unused, int flip, int ir, int mask, int a, int b, int c, String s) {
		if (!connected() || resolution < 0 || resolution > 3 || !in255(bright) || !in255(contrast)
				|| !in255(saturation) || flip < 0 || flip > 3 || ir < 0 || ir > 2) {
			return -1;
		}
		mCam.resolution = resolution;
		mCam.bright = bright;
		mCam.contrast = contrast;
		mCam.saturation = saturation;
		mCam.flip = flip;
		mCam.ir = ir;
		mParamResp = new MSG_GET_CAMERA_PARAM_RESP(paramBytes());
		return 0;
	}

	/** Answers to every date listener and as message 337; the answer is kept for getDateTimeResponse. */
	public void getDateTime() {
		onSdk(0, () -> {
			if (!connected()) {
				return;
			}
			byte[] b = MSG_GET_DATETIME_RESP.build(clockSec(), mCam.tz);
			mDateResp = new MSG_GET_DATETIME_RESP(b);
			for (OnGetDateTimeReceivedListener l : new ArrayList<>(mDateListeners)) {
				l.onGetDateTimeReceived(mDateResp);
			}
			report(MSG_DATETIME, b);
		});
	}

	public synchronized MSG_GET_DATETIME_RESP getDateTimeResponse() {
		return mDateResp;
	}

	/**
	 * Sets the camera clock to secs (UTC epoch seconds) and, for a known zone index, its zone;
	 * index -1 keeps the zone. 0 = done, -1 = not connected.
	 */
	public synchronized int setDateTime(int secs, int a, int b, String ntpServer, int tzIndex) {
		if (!connected()) {
			return -1;
		}
		mCam.clockOffset = secs - System.currentTimeMillis() / 1000;
		for (int i = 0; i < TZ_INDEX.length; i++) {
			if (TZ_INDEX[i] == tzIndex) {
				mCam.tz = TZ_MINUTES[i] * 60;
			}
		}
		return 0;
	}

	public synchronized void addDateTimeListener(OnGetDateTimeReceivedListener l) {
		if (!mDateListeners.contains(l)) {
			mDateListeners.add(l);
		}
	}

	public synchronized void clearDateListeners() {
		mDateListeners.clear();
	}

	public synchronized void setVersionListener(OnVersionInfoReceivedListener l) {
		mVersionListener = l;
	}

	public void getVersionInfo() {
		onSdk(0, () -> {
			if (connected() && mVersionListener != null) {
				mVersionListener.onVersionInfoReceived(new MSG_GET_DEVICE_VERSION_RESP(
						MSG_GET_DEVICE_VERSION_RESP.build(mCam.firmware, mCam.model)));
			}
		});
	}

	/** The camera's firmware version ("" before the camera was reached). */
	public synchronized String getP2pAppVer() {
		return mCam != null ? mCam.firmware : "";
	}

	/**
	 * Answers message 425 with the day's recordings of the types in the mask type (1 constant,
	 * 2 alarm; 3 = both), sorted by start and numbered from 1, entries begin..end inclusive.
	 */
	public void getRemote_rec_file_by_yyyymmdd(int yyyymmdd, int type, int begin, int end) {
		onSdk(0, () -> {
			if (!connected()) {
				return;
			}
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			List<Recording> day = new ArrayList<>();
			for (Recording r : mCam.recordings) {
				if ((r.type & type) != 0
						&& dayFormat.format(new Date(r.start)).equals(String.valueOf(yyyymmdd))) {
					day.add(r);
				}
			}
			int total = day.size();
			int first = Math.max(begin, 1);
			int last = Math.min(end, total);
			int count = Math.max(0, last - first + 1);
			byte[] b = MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.build(0, total, first, last, count);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			for (int i = 0; i < count; i++) {
				Recording r = day.get(first - 1 + i);
				REC_FILE_INFO.write(b,
						MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.MY_LEN + i * REC_FILE_INFO.MY_LEN,
						f.format(new Date(r.start)), f.format(new Date(r.end)), r.type, r.path,
						r.sizeKb, (int) (r.lengthMs() / 1000));
			}
			report(MSG_REC_FILES, b);
		});
	}

	public synchronized void setTimestampListener(OnTimestampReceivedListener l) {
		mTimestampListener = l;
	}

	/**
	 * Plays the recording at path from offsetSec: message 427, then a timestamp (ms) and a frame
	 * about every second up to the recording's length.
	 */
	public synchronized void startPlayback(int channel, int offsetSec, String path) {
		stopPlay();
		Recording rec = null;
		if (connected()) {
			for (Recording r : mCam.recordings) {
				if (r.path.equals(path)) {
					rec = r;
				}
			}
		}
		final byte[] resp = MSG_START_PLAY_REC_FILE_RESP.build(rec == null ? -1 : 0, 0, path);
		onSdk(0, () -> report(MSG_PLAYBACK, resp));
		if (rec != null) {
			mPlayRec = rec;
			mPlayMs = Math.max(0, offsetSec) * 1000L;
			final int gen = mPlayGen;
			mPlay = mSdk.scheduleAtFixedRate(() -> {
				synchronized (CamObj.this) {
					playTick(gen);
				}
			}, 0, TICK_MS, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void stopPlayback(String path) {
		if (mPlayRec != null && mPlayRec.path.equals(path)) {
			stopPlay();
		}
	}

	// --- package: TouchedView ---

	void addView(TouchedView v) {
		mViews.add(v);
	}

	void removeView(TouchedView v) {
		mViews.remove(v);
	}

	// --- the SDK thread; all below run with the lock held ---

	/** Runs task on the SDK thread after delayMs, holding this object's lock. */
	private void onSdk(long delayMs, Runnable task) {
		mSdk.schedule(() -> {
			synchronized (CamObj.this) {
				task.run();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private boolean connected() {
		return mStatus == STATUS_CONNECTED;
	}

	private void report(int type, byte[] msg) {
		if (mAV != null) {
			mAV.updateMsg(this, type, msg, msg.length, 0);
		}
	}

	private void reportStatus() {
		byte[] b = new byte[4];
		Convert.putInt(b, 0, mStatus);
		report(MSG_STATUS, b);
	}

	private static boolean in255(int v) {
		return v >= 0 && v <= 255;
	}

	private byte[] paramBytes() {
		return MSG_GET_CAMERA_PARAM_RESP.build(mCam.resolution, mCam.bright, mCam.contrast,
				mCam.saturation, mCam.flip, mCam.ir);
	}

	private int clockSec() {
		return (int) (System.currentTimeMillis() / 1000 + mCam.clockOffset);
	}

	private void startLive() {
		if (mVideo && connected() && mLive == null) {
			if (mAV != null) {
				mAV.updateFrameInfo(this, FRAME_W, FRAME_H);
			}
			mLive = mSdk.scheduleAtFixedRate(() -> {
				synchronized (CamObj.this) {
					if (mLive != null) {
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						f.setTimeZone(new SimpleTimeZone(mCam.tz * 1000, "camera"));
						deliver(frame("LIVE " + f.format(new Date(clockSec() * 1000L))));
					}
				}
			}, 0, FRAME_MS, TimeUnit.MILLISECONDS);
		}
	}

	private void stopLive() {
		if (mLive != null) {
			mLive.cancel(false);
			mLive = null;
		}
	}

	private void playTick(int gen) {
		if (gen != mPlayGen || mPlayRec == null) {
			return;
		}
		long length = mPlayRec.lengthMs();
		long ts = Math.min(mPlayMs, length);
		if (mTimestampListener != null) {
			mTimestampListener.onTimestampReceived(ts);
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		deliver(frame("PLAY " + f.format(new Date(mPlayRec.start + ts))));
		if (ts >= length) {
			stopPlay();
		} else {
			mPlayMs = ts + TICK_MS;
		}
	}

	private void stopPlay() {
		mPlayGen++;
		mPlayRec = null;
		if (mPlay != null) {
			mPlay.cancel(false);
			mPlay = null;
		}
	}

	/** A plain picture: a background following the brightness, a moving bar and a text line. */
	private Bitmap frame(String text) {
		Bitmap bmp = Bitmap.createBitmap(FRAME_W, FRAME_H, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(mCam.bright / 3, mCam.bright / 2, mCam.bright));
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		mFrameNo = (mFrameNo + 1) % (FRAME_W / 8);
		c.drawRect(mFrameNo * 8, 0, mFrameNo * 8 + 8, FRAME_H, p);
		p.setTextSize(18);
		c.drawText(text, 8, FRAME_H - 10, p);
		return bmp;
	}

	private void deliver(Bitmap frame) {
		if (mAV != null) {
			mAV.updateBmpFrame(this, null, frame);
		}
		for (TouchedView v : mViews) {
			v.showFrame(frame);
		}
		if (isTakepic) {
			isTakepic = false;
			savePicture(frame);
		}
	}

	/** Saves into the app's external pictures folder, named after the DID and the time. */
	private void savePicture(Bitmap frame) {
		File dir = null;
		for (TouchedView v : mViews) {
			Context context = v.getContext();
			dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			break;
		}
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			Log.e(TAG, "snapshot: no picture folder");
			return;
		}
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, mCam.did + "_" + time + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.e(TAG, "snapshot " + file + ": " + e);
		}
	}

	// --- the simulated camera ---

	/** The camera's data, read once; null (logged) when the data file cannot be read. */
	private Camera camera() {
		if (mCam == null) {
			String file = System.getProperty(DATA_PROPERTY, DATA_DEFAULT);
			try {
				mCam = Camera.load(file);
			} catch (Exception e) {
				Log.e(TAG, "camera data file " + new File(file).getAbsolutePath() + ": " + e);
			}
		}
		return mCam;
	}

	private static final class Recording {
		long start, end;
		int type, sizeKb;
		String path;

		long lengthMs() {
			return end - start;
		}
	}

	private static final class Camera {
		String did, user, password, model, firmware;
		int resolution, tz, bright, contrast, saturation, flip, ir;
		/** Camera clock minus system clock, in seconds. */
		long clockOffset;
		final List<Recording> recordings = new ArrayList<>();

		static Camera load(String file) throws Exception {
			JSONObject o = new JSONObject(
					new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			Camera c = new Camera();
			c.did = o.getString("did");
			c.user = o.getString("user");
			c.password = o.getString("password");
			c.model = o.getString("model");
			c.firmware = o.getString("firmware");
			c.resolution = o.getInt("resolution");
			c.tz = o.getInt("timezone");
			c.bright = o.getInt("brightness");
			c.contrast = o.getInt("contrast");
			c.saturation = o.getInt("saturation");
			c.flip = o.getInt("flip");
			c.ir = o.getInt("ir");
			JSONArray recs = o.getJSONArray("recordings");
			for (int i = 0; i < recs.length(); i++) {
				JSONObject r = recs.getJSONObject(i);
				Recording rec = new Recording();
				int day = r.getInt("day");
				rec.start = time(day, r.getString("start"));
				rec.end = time(day, r.getString("end"));
				if (rec.end < rec.start) {
					rec.end = time(day + 1, r.getString("end"));
				}
				rec.type = r.getInt("type");
				rec.path = r.getString("path");
				rec.sizeKb = r.getInt("size");
				c.recordings.add(rec);
			}
			Collections.sort(c.recordings, (x, y) -> Long.compare(x.start, y.start));
			return c;
		}

		/** "HH:mm:ss" on the day dayOffset days from today, in the phone's time zone. */
		private static long time(int dayOffset, String hms) {
			String[] f = hms.split(":");
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, dayOffset);
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[0].trim()));
			c.set(Calendar.MINUTE, Integer.parseInt(f[1].trim()));
			c.set(Calendar.SECOND, Integer.parseInt(f[2].trim()));
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		}
	}
}
