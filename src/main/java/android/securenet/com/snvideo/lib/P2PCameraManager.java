/*
 * Manages one P2P camera session and the phone-side soundwave Wi-Fi setup. Library callbacks
 * arrive through the implemented interfaces, and updateMsg reposts each raw camera message to
 * MsgHandler. MsgHandler parses the message by type into alarm, Wi-Fi and recording state, then
 * notifies the message listener, mHandler or mOverviewHandler. For soundwave setup, determineMode
 * should run first so mMode holds the network's security type; initSoundwave then queues a
 * SoundwaveTask on a single-thread executor, which plays the credentials for up to three rounds
 * until the camera's config-OK callback clears its running flag. Event recordings are fetched over
 * HTTP on background threads and are appended and filtered under the manager's own lock, while
 * constant recordings arrive from the camera page by page.
 */
package android.securenet.com.snvideo.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.securenet.com.snvideo.data.HttpUtil;
import android.securenet.com.snvideo.fragment.CameraOverviewFragment;
import android.securenet.com.snvideo.fragment.VideoDialogProgressFragment;
import android.text.TextUtils;
import android.util.Log;

import com.example.samplesep2p_appsdk.CallbackService;
import com.example.samplesep2p_appsdk.CamObj;
import com.example.samplesep2p_appsdk.IAVListener;
import com.example.samplesep2p_appsdk.TimerRefresh;
import com.p2p.AlarmBean;
import com.p2p.MSG_GET_ALARM_INFO_RESP;
import com.p2p.MSG_GET_CAMERA_PARAM_RESP;
import com.p2p.MSG_GET_CURRENT_WIFI_RESP;
import com.p2p.MSG_GET_DATETIME_RESP;
import com.p2p.MSG_GET_REMOTE_REC_DAY_BY_MONTH_RESP;
import com.p2p.MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP;
import com.p2p.MSG_START_PLAY_REC_FILE_RESP;
import com.p2p.REC_FILE_INFO;
import com.p2p.SEARCH_RESP;
import com.p2p.SEP2P_RESULT_WIFI_INFO;
import com.p2p.WifiBean;
import com.p2p.WifiScanBean;
import com.smarteye.SEAT_API;
import com.utility.Convert;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The same instance is registered with the library twice: as AV listener by the three-argument
 * constructor, and as config-OK listener by SoundwaveTask, so these callbacks may arrive on
 * library threads.
 */
public class P2PCameraManager implements IAVListener, CallbackService.ILANSearch,
		CallbackService.IEvent, TimerRefresh.IUpdate, SEAT_API.IMsgConfigOK {

	public static final String TAG = P2PCameraManager.class.getSimpleName();
	private static P2PCameraManager sInstance;

	public static final int WHAT_PLAY_END = 1;
	public static final int WHAT_START_TIMER = 2;
	public static final int WHAT_STOP_TIMER = 3;

	public static final int MAX_NUM_CAM = 2;
	/**
	 * There is room for two cameras, but every call in this class uses slot 0, which only the
	 * three-argument constructor fills.
	 */
	public CamObj[] mCamObjs = new CamObj[MAX_NUM_CAM];

	public interface OnMessageReceivedListener {
		public void onConnect();

		public void onConnectError();

		public void onGetDateTimeReceived(MSG_GET_DATETIME_RESP dateTime);
	}

	/**
	 * Both setMessageListener and setRecordListener write this field, so the last call wins;
	 * MsgHandler calls it when a connection status message arrives.
	 */
	private OnMessageReceivedListener mMessageListener;

	/**
	 * STR_DID starts empty so the first LAN search result can claim it; after that it tags the
	 * alarm, Wi-Fi and scan beans and decides which events onEvent accepts.
	 */
	private String STR_DID = "", STR_USER, STR_PWD;

	public String mCurrentSsid;

	// 当前连接状态
	private boolean isconnect = false, isvideo = false, isaudio = false,
			isrecord = false, istalk = false, m_bSearchingLAN = false;

	SEAT_API m_objAudioT = null;

	int m_ciphertype;

	/**
	 * Out-parameter for SEAT_Create, which leaves the encoder handle in element 0 for every later
	 * SEAT call on it.
	 */
	int[] handleAudioT = new int[1];

	/**
	 * These are the what codes posted to mHandler; its switch has cases only for SCANPARAMS,
	 * ALARMPARAMS, OVER, TIMEOUT and SEARCH_ON_LAN, and other codes just reach
	 * super.handleMessage.
	 */
	private static final int WHAT_SET_ALARM_FAIL = 0,
			WHAT_SET_ALARM_SUCCESS = 1, WHAT_WIFIPARAMS = 1,
			WHAT_SCANPARAMS = 2, WHAT_ALARMPARAMS = 3, WHAT_OVER = 4,
			WHAT_TIMEOUT = 5, WHAT_SEARCH_ON_LAN = 6;

	public AlarmBean mAlarmBean = null;

	private String strMsg = "";

	private String m_strFilePlayback = null;

	private boolean bStartPlayback = false;
	/**
	 * Whole hours from the camera's time-zone seconds, filled by the date-time message.
	 */
	private int mHoursAwayFromGMT;

	WifiBean wifiBean = null;

	WifiManager m_objWifiManager;

	private static String DEBUG_POST_URL = null;

	private boolean mDebugPostEnabled = false;

	private boolean[] mMonthsWithConstantRecordings = new boolean[3];
	private LinkedList<ConstantRemoteRecording> mRecordingConst;
	private LinkedList<EventRemoteRecording> mRecordingEvent;
	private LinkedList<EventRemoteRecording> mDisplayedRecordingEvent;
	private EventRemoteRecording mEarliestRecording;
	private EventRemoteRecording mLatestRecording;
	private int mConstantRecordingCount = 0;
	private Date mConstantRecordingFilterDate;
	private String mCameraId;
	private boolean mIsSoundwaveInit = false;

	private String packageName;

	/**
	 * Written on the soundwave thread once all rounds are played; volatile so that reads from
	 * other threads see the change.
	 */
	public volatile boolean mSoundwaveComplete;

	// 255 = unknown network type
	private int mMode = 255;

	/**
	 * A single worker thread, so queued SoundwaveTasks run one after another and never overlap on
	 * the shared encoder fields.
	 */
	private final ScheduledExecutorService mExecutorService = Executors
			.newScheduledThreadPool(1);

	VideoDialogProgressFragment.SoundwaveDelegate mSoundwaveDelegate;

	/**
	 * Points at the task that is running, because run() assigns it; playSound and showMessage rely
	 * on this.
	 */
	public SoundwaveTask mSoundwaveTask;

	public static class ObserverMessage {
		public boolean showProgress;
		public boolean isEventRecording;

		public ObserverMessage(boolean val, boolean eventRecording) {
			showProgress = val;
			isEventRecording = eventRecording;
		}
	}

	/**
	 * Runs on the executor thread, initialises the audio library, plays the credentials and always
	 * tears the library down again, whether or not an encoder could be created.
	 */
	public class SoundwaveTask implements Runnable {

		/**
		 * Cleared by showMessage on the library's config-OK callback; the round loop and playSound
		 * check it so no further sound is played.
		 */
		public volatile boolean running;

		String ssid;
		String pass;
		String did;

		VideoDialogProgressFragment.SoundwaveDelegate delegate;

		public SoundwaveTask(String ssid, String pass, String did,
				VideoDialogProgressFragment.SoundwaveDelegate cb) {
			this.ssid = ssid;
			this.pass = pass;
			this.did = did;
			this.delegate = cb;
		}

		@Override
		public void run() {
			// playSound and showMessage read the task that runs, also when another was queued
			// after it.
			mSoundwaveTask = this;
			running = true;
			mIsSoundwaveInit = true;
			// The global init must come before a SEAT_API instance is made and initialised, and
			// the matching DeInit is the last step on both exit paths.
			SEAT_API.SEAT_Init2(packageName, Build.VERSION.SDK_INT);

			m_objAudioT = new SEAT_API();
			m_objAudioT.SEAT_Init(1, 2);

			// A negative result means no encoder handle was made, so none of the playback or
			// callback setup below may run.
			int nRet = m_objAudioT.SEAT_Create(handleAudioT, 2, 1);
			m_objAudioT.setInterfaceConfigOK(P2PCameraManager.this);

			if (nRet >= 0) {
				m_objAudioT.mSoundwaveDelegate = this.delegate;
				m_objAudioT.SEAT_SetCallback(handleAudioT[0], 100);
				// Turns on the config-OK callback, which arrives as showMessage and stops the
				// remaining rounds.
				m_objAudioT.SEAT_SetCallbackConfigOK(1);

				// Three rounds are run, and the round with index 2 is the one that makes playSound
				// ask for a Wi-Fi status check; once running is false, the later rounds only log.
				int count = 3;
				for (int i = 0; i < count; i++) {
					if (running) {
						Log.e(TAG, "running is true; did:" + did);
						playSound(ssid, pass, did, i);
					} else {
						Log.e(TAG, "\trunning is false");
					}
				}
				// At this point, soundwave is finished
				mSoundwaveComplete = true;

				// mSoundwaveComplete is already set here, so observers see completion a second
				// before the encoder is stopped and destroyed.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The flags are reset first so initSoundwave accepts a new task, and mMode goes
				// back to 255, so the next setup needs determineMode again.
				mIsSoundwaveInit = false;
				running = false;
				mMode = 255;
				m_objAudioT.SEAT_SmartlinkStop();
				m_objTimer.stopTimer();
				m_objAudioT.SEAT_Destroy(handleAudioT);
				m_objAudioT.SEAT_DeInit();
			} else {
				// No encoder was made: only the init is undone, so a later soundwave can start.
				mIsSoundwaveInit = false;
				running = false;
				m_objAudioT.SEAT_DeInit();
			}
		}
	}

	public interface OnConnectListener {
		public void onConnect(int status);
	}

	TimerRefresh m_objTimer = new TimerRefresh(this);

	private final static int INTERVAL = 2000;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case P2PCameraManager.WHAT_SCANPARAMS:
				strMsg = "return wifi list";
				break;
			case P2PCameraManager.WHAT_ALARMPARAMS:
				// Builds a status string from motion area 0, the input alarm and the audio
				// sensitivity that MsgHandler copied into mAlarmBean.
				if (mAlarmBean.getMotion_armed()[0] == 0) {
					strMsg = "0 area: close motion armed";
				} else {
					strMsg = "0 area: start motion armed";
				}
				if (mAlarmBean.getInput_armed() == 0) {
					strMsg = "close input armed";
				} else {
					strMsg = "start input armed";
				}
				if (mAlarmBean.getnAudioAlarmSensitivity() == 0) {
					strMsg = "close audio armed";
				} else {
					strMsg = "start audio armed";
				}
				break;
			case P2PCameraManager.WHAT_OVER:
				strMsg = "over";
				break;
			case P2PCameraManager.WHAT_TIMEOUT:
				strMsg = "timeout";
				break;
			case P2PCameraManager.WHAT_SEARCH_ON_LAN:
				// Only the first DID found by a LAN search is kept; later results are ignored
				// while STR_DID is not empty.
				String strDID = (String) msg.obj;
				if (strDID != null) {
					if (STR_DID.isEmpty()) {
						STR_DID = strDID;
					}
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void setMessageListener(OnMessageReceivedListener l) {
		mMessageListener = l;
	}

	/**
	 * Only one setup at a time: while a task's run() holds mIsSoundwaveInit, further calls are
	 * ignored; after destroySoundwave, execute is rejected by the shut-down executor.
	 */
	public final void initSoundwave(String ssid, String pass, String did,
			VideoDialogProgressFragment.SoundwaveDelegate cb) {
		if (!mIsSoundwaveInit) {
			mSoundwaveTask = new SoundwaveTask(ssid, pass, did, cb);
			mExecutorService.execute(mSoundwaveTask);
		}
	}

	/**
	 * The first scan result whose SSID equals the name exactly sets mMode; a null list or no match
	 * leaves 255.
	 */
	public void determineMode(String ssid, List<ScanResult> scanResults) {
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				if (!TextUtils.isEmpty(result.SSID)
						&& result.SSID.equals(ssid)) {
					mMode = getSecurityType(result.capabilities);
					return;
				}
			}
			Log.e(TAG, "getCipherType; no matching name; returning unknown");
		}
		mMode = 255;
	}

	/**
	 * Checks run from the most specific to the least, so the first matching branch decides; for
	 * example "[WPA2-PSK-CCMP][ESS]" matches the first branch and gives 8, "[WPA-PSK-TKIP]" gives
	 * 6, "[WEP]" gives 5, and an open network with none of these words gives 0.
	 */
	private int getSecurityType(String capabilities) {
		int ret = 0;
		if (capabilities.contains("WPA2")
				&& capabilities.contains("PSK")
				&& (capabilities.contains("TKIP") || capabilities
						.contains("CCMP"))) {
			ret = 8;
		} else if (capabilities.contains("WPA2")
				&& capabilities.contains("PSK")) {
			ret = 9;
		} else if (capabilities.contains("WPA")
				&& capabilities.contains("PSK")
				&& capabilities.contains("TKIP")) {
			ret = 6;
		} else if (capabilities.contains("WPA")
				&& capabilities.contains("PSK")) {
			ret = 7;
		} else if (capabilities.contains("WEP")) {
			ret = 5;
		}
		return ret;
	}

	/**
	 * One round: a smartlink send, then up to two audio writes of the SSID, password and DID, each
	 * followed by a two-second pause; count is the round index from run().
	 */
	private void playSound(String ssid, String pass, String did, int count) {
		// Nothing to send without an SSID
		if (ssid.length() == 0) {
			return;
		}

		byte[] bytSSID = ssid.getBytes();
		byte[] bytPWD = pass.getBytes();
		byte[] bytUID = did.getBytes();
		byte[] bytSSConAssID = null;
		// The smartlink broadcast is sent once per round before the audio writes, with no extra
		// data.
		m_objAudioT.SEAT_SmartlinkStart(0);
		m_objAudioT.SEAT_SmartlinkSend(bytSSID, bytSSID.length, bytPWD,
				bytPWD.length, bytSSConAssID, 0);

		for (int count_ch = 0; count_ch < 2; count_ch++) {
			m_objAudioT.SEAT_Start(handleAudioT[0]);
			// mMode comes from determineMode; if it was never called or found no match, 255 is
			// sent as the security type.
			m_objAudioT.SEAT_WriteSSIDWiFi2(handleAudioT[0],
					0, bytSSID, bytSSID.length,
					bytPWD, bytPWD.length, mMode, bytSSConAssID, bytUID,
					bytUID.length);
			m_objAudioT.SEAT_Stop(handleAudioT[0]);
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Checked after each pause, so a config-OK callback cuts the round short after the
			// current write.
			if (!mSoundwaveTask.running) {
				break;
			}
		}

		// Trigger WIFI check for camera after the last round
		if (count == (3 - 1) && !ssid.equals(getSsid(m_objWifiManager))) {
			if (mSoundwaveTask.delegate != null)
				mSoundwaveTask.delegate.onCheckStatus();
		}
	}

	@Override
	public void showMessage(String strMsg) {
		mSoundwaveTask.running = false;
		mSoundwaveTask.delegate.onConfigOKCalled();
	}

	public void setCameraId(String id) {
		mCameraId = id;
	}

	/**
	 * Sets up only what the soundwave path needs; the camera object, alarm bean, recording lists
	 * and mOverviewHandler stay null with this constructor.
	 */
	public P2PCameraManager(Context context) {
		packageName = context.getPackageName();
		mSoundwaveComplete = false;
		m_objWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * CamObj.initAPI runs before the camera object is made, and registering this as AV listener is
	 * what routes camera messages into updateMsg. The constant recording filter starts at the
	 * current time.
	 */
	public P2PCameraManager(Context context, String cameraId, Handler handler) {
		packageName = context.getPackageName();
		m_objWifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		CamObj.initAPI(packageName);
		mOverviewHandler = handler;
		mCamObjs[0] = new CamObj();
		mCamObjs[0].regAVListener(this);
		mAlarmBean = new AlarmBean();
		mRecordingConst = new LinkedList<ConstantRemoteRecording>();
		mRecordingEvent = new LinkedList<EventRemoteRecording>();
		mDisplayedRecordingEvent = new LinkedList<EventRemoteRecording>();
		mCameraId = cameraId;
		mConstantRecordingFilterDate = Calendar.getInstance().getTime();
	}

	/**
	 * Replaces mHandler, so the WHAT_ codes posted by MsgHandler and onLANSearch then go to h;
	 * mOverviewHandler keeps the value the constructor gave it.
	 */
	public void setOverviewHandler(Handler h) {
		mHandler = h;
	}

	@SuppressLint("HandlerLeak")
	Handler MsgHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:// connection status
				// The status is read from the camera object, not from the message. Statuses 3, 5,
				// 6, 7, 8 and 10 disconnect and report an error, 11 marks the session connected,
				// and any other status changes nothing.
				int msgParam = mCamObjs[0].getStatus();
				if (msgParam == 5 || msgParam == 8) {
					mCamObjs[0].disconnectDev();
					if (mMessageListener != null) {
						mMessageListener.onConnectError();
					}
				} else {
					if (msgParam == 7 || msgParam == 3 || msgParam == 6
							|| msgParam == 10) {
						mCamObjs[0].disconnectDev();
						if (mMessageListener != null) {
							mMessageListener.onConnectError();
						}
					} else if (msgParam == 11) {
						isconnect = true;
						if (mMessageListener != null) {
							mMessageListener.onConnect();
						}
					}
				}
				break;
			case 385:// 获取报警参数
				if (msg.obj != null) {
					// Copies the four motion areas (0 to 3), the I/O, preset and storage flags and
					// the audio sensitivity into mAlarmBean, then tells mHandler the parameters
					// are ready.
					byte[] byts = (byte[]) msg.obj;

					MSG_GET_ALARM_INFO_RESP alarm_info_resp = new MSG_GET_ALARM_INFO_RESP();
					alarm_info_resp.setData(byts);
					mAlarmBean.setDid(STR_DID);
					System.out.println("alarm_info_resp MDEnable="
							+ alarm_info_resp.get_md_alarm(0) + ","
							+ alarm_info_resp.get_md_alarm(1) + ","
							+ alarm_info_resp.get_md_alarm(2) + ","
							+ alarm_info_resp.get_md_alarm(3)
							+ ",getnMDSensitivity="
							+ alarm_info_resp.get_md_sensitivity(0) + ","
							+ alarm_info_resp.get_md_sensitivity(1) + ","
							+ alarm_info_resp.get_md_sensitivity(2) + ","
							+ alarm_info_resp.get_md_sensitivity(3));
					System.out.println("bInputAlarm="
							+ alarm_info_resp.is_io_in_alarm()
							+ "IOLinkageWhenAlarm="
							+ alarm_info_resp.is_io_out());
					System.out.println("bMailWhenAlarm: "
							+ alarm_info_resp.is_pic_to_email());
					System.out
							.println("mAlarmBean.getnAudioAlarmSensitivity: "
									+ alarm_info_resp.get_audio_sensitivity());

					mAlarmBean
							.setMotion_armed0(alarm_info_resp.get_md_alarm(0) ? (byte) 1
									: (byte) 0);
					mAlarmBean
							.setMotion_armed1(alarm_info_resp.get_md_alarm(1) ? (byte) 1
									: (byte) 0);
					mAlarmBean
							.setMotion_armed2(alarm_info_resp.get_md_alarm(2) ? (byte) 1
									: (byte) 0);
					mAlarmBean
							.setMotion_armed3(alarm_info_resp.get_md_alarm(3) ? (byte) 1
									: (byte) 0);
					mAlarmBean
							.setMotion_sensitivity0((byte) alarm_info_resp
									.get_md_sensitivity(0));
					mAlarmBean
							.setMotion_sensitivity1((byte) alarm_info_resp
									.get_md_sensitivity(1));
					mAlarmBean
							.setMotion_sensitivity2((byte) alarm_info_resp
									.get_md_sensitivity(2));
					mAlarmBean
							.setMotion_sensitivity3((byte) alarm_info_resp
									.get_md_sensitivity(3));

					mAlarmBean.setmd_x(alarm_info_resp.get_md_x(0),
							alarm_info_resp.get_md_x(1),
							alarm_info_resp.get_md_x(2),
							alarm_info_resp.get_md_x(3));
					mAlarmBean.setmd_y(alarm_info_resp.get_md_y(0),
							alarm_info_resp.get_md_y(1),
							alarm_info_resp.get_md_y(2),
							alarm_info_resp.get_md_y(3));
					mAlarmBean.setmd_w(alarm_info_resp.get_md_width(0),
							alarm_info_resp.get_md_width(1),
							alarm_info_resp.get_md_width(2),
							alarm_info_resp.get_md_width(3));
					mAlarmBean.setmd_h(alarm_info_resp.get_md_height(0),
							alarm_info_resp.get_md_height(1),
							alarm_info_resp.get_md_height(2),
							alarm_info_resp.get_md_height(3));

					mAlarmBean
							.setInput_armed(alarm_info_resp.is_io_in_alarm() ? 1
									: 0);
					mAlarmBean
							.setIoin_level(alarm_info_resp.is_io_in_level() ? 1
									: 0);
					mAlarmBean
							.setIolinkage(alarm_info_resp.is_io_out() ? 1 : 0);
					if (alarm_info_resp.is_presetbit_alarm()) {
						mAlarmBean.setAlermpresetsit(alarm_info_resp
								.get_presetbit());
					} else {
						mAlarmBean.setAlermpresetsit(0);
					}
					mAlarmBean
							.setMail(alarm_info_resp.is_pic_to_email() ? 1 : 0);
					mAlarmBean
							.setSnapshot(alarm_info_resp.is_pic_to_sd() ? 1 : 0);
					mAlarmBean.setRecord(alarm_info_resp.is_record_to_sd() ? 1
							: 0);
					mAlarmBean.setFtpsnapshot(alarm_info_resp.is_pic_to_ftp() ? 1
							: 0);
					mAlarmBean.setFtprecord(alarm_info_resp.is_record_to_ftp() ? 1
							: 0);
					mAlarmBean.setnAudioAlarmSensitivity(alarm_info_resp
							.get_audio_sensitivity());
					// The upload interval is always set to 15 and is not read from the response.
					mAlarmBean.setUpload_interval(15);

					mHandler.sendEmptyMessage(WHAT_ALARMPARAMS);
				}

				break;
			case 305:// 获取当前 wifiinfo
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;
					// Only the SSID, auth type, first WEP key and WPA key come from the camera;
					// every other field is filled with a fixed value.
					wifiBean = new WifiBean();

					MSG_GET_CURRENT_WIFI_RESP get_current_wifi = new MSG_GET_CURRENT_WIFI_RESP(
							byts);
					wifiBean.setDid(STR_DID);
					wifiBean.setEnable(1);
					wifiBean.setSsid(get_current_wifi.getChSSID());
					wifiBean.setChannel(0);
					wifiBean.setMode(0);
					wifiBean.setAuthtype(get_current_wifi.getnAuthtype());
					wifiBean.setEncryp(0);
					wifiBean.setKeyformat(0);
					wifiBean.setDefkey(0);
					wifiBean.setKey1(get_current_wifi.getChWEPKey1());
					wifiBean.setKey2("");
					wifiBean.setKey3("");
					wifiBean.setKey4("");
					wifiBean.setKey1_bits(0);
					wifiBean.setKey2_bits(0);
					wifiBean.setKey3_bits(0);
					wifiBean.setKey4_bits(0);
					wifiBean.setWpa_psk(get_current_wifi.getChWPAPsk());

					mHandler.sendEmptyMessage(WHAT_WIFIPARAMS);
				}
				break;
			case 337:// date and time
				MSG_GET_DATETIME_RESP resp = new MSG_GET_DATETIME_RESP(
						(byte[]) msg.obj);
				// Integer division truncates toward zero: -18000 seconds gives -5, and 19800
				// seconds (five and a half hours) gives 5.
				mHoursAwayFromGMT = resp.getnSecTimeZone() / 60 / 60;
				break;
			case 309:// wifi list
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;

					// The layout is a 4-byte little-endian count followed by 204-byte records.
					byte[] byt_nResultCount = new byte[4];// wifi 个数
					SEP2P_RESULT_WIFI_INFO wifi_info = null;
					byte[] byt_result_wifi_info = new byte[204];// wifi详细
					int total_count = 0;
					if (byts.length >= byt_nResultCount.length) {
						System.arraycopy(byts, 0, byt_nResultCount, 0,
								byt_nResultCount.length);
						// The count is capped by the records that really fit; for example, 412
						// bytes with a declared count of 5 gives min(5, (412 - 4) / 204) = 2, and
						// fewer than 4 bytes gives 0.
						total_count = Math.min(
								Convert.byteArrayToInt_Little(byt_nResultCount),
								(byts.length - byt_nResultCount.length)
										/ byt_result_wifi_info.length);
					}
					for (int i = 0; i < total_count; i++) {
						System.arraycopy(byts,
								i * byt_result_wifi_info.length
										+ byt_nResultCount.length,
								byt_result_wifi_info, 0,
								byt_result_wifi_info.length);

						wifi_info = new SEP2P_RESULT_WIFI_INFO(
								byt_result_wifi_info);
						WifiScanBean bean = new WifiScanBean();
						bean.setDid(STR_DID);
						bean.setSsid(wifi_info.getSSID());
						bean.setSecurity(wifi_info.getAuthType());
						bean.setDbm0(Integer.parseInt(wifi_info.getdbmo()));
						bean.setMac(wifi_info.getMac());
						bean.setMode(wifi_info.getMode());
						bean.setDbm1(Integer.parseInt(wifi_info.getdbm1()));
						System.out.println("obtain wifilist did=" + STR_DID
								+ ",ssid,[" + wifi_info.getSSID()
								+ "],authType,[" + wifi_info.getAuthType()
								+ "],mac,[" + wifi_info.getMac() + "],mode,["
								+ wifi_info.getMode() + "],dbmo,["
								+ wifi_info.getdbmo() + "],dbm1,["
								+ wifi_info.getdbm1() + "]");
					}

					mHandler.sendEmptyMessage(WHAT_SCANPARAMS);
				}
				break;
			case 387:// set alarm result
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;
					if (byts != null) {
						// A first byte of 0 means success, and any other value is reported as
						// failure.
						if (byts[0] == 0) {
							mHandler.sendEmptyMessage(WHAT_SET_ALARM_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(WHAT_SET_ALARM_FAIL);
						}
					}
				}
				break;
			case 307:
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;

					if (byts != null) {
						// A first byte of 0 is posted as WHAT_OVER and any other value as
						// WHAT_TIMEOUT.
						if (byts[0] == 0) {
							mHandler.sendEmptyMessage(WHAT_OVER);
						} else {
							mHandler.sendEmptyMessage(WHAT_TIMEOUT);
						}
					}
				}
				break;
			case 423:// recording days of a month
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;
					MSG_GET_REMOTE_REC_DAY_BY_MONTH_RESP stResp = new MSG_GET_REMOTE_REC_DAY_BY_MONTH_RESP(
							byts);
					System.out.println("CameraOverviewActivity GetRecDay] "
							+ stResp.getnChDay());
				}
				break;
			case 425:// recording files of a day
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;

					MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP stResp = new MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP(
							byts);
					int result = stResp.getnResult();
					int TotalNum = stResp.getnFileTotalNum();
					System.out.println("result=" + result + ",TotalNum="
							+ TotalNum + ",["
							+ stResp.getnBeginNoOfThisTime() + ","
							+ stResp.getnEndNoOfThisTime() + "]");

					// Begin and end are inclusive record numbers, so a page from 1 to 10 holds 10
					// files.
					int nFileNumOfThisTime = stResp.getnEndNoOfThisTime()
							- stResp.getnBeginNoOfThisTime() + 1;
					// The count is also capped by the bytes received after the header, so a short
					// buffer never makes the record offsets run past its end.
					int nMaxFileNum = (byts.length - MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.MY_LEN)
							/ REC_FILE_INFO.MY_LEN;
					if (nFileNumOfThisTime > nMaxFileNum) {
						nFileNumOfThisTime = nMaxFileNum;
					}

					REC_FILE_INFO stRecFileInfo = null;
					Date st = null;
					Date end = null;
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					SimpleDateFormat utcFormatter = new SimpleDateFormat(
							"EEEE, MMMM d, y, h:mm:ss a z", Locale.getDefault());
					for (int i = 0; i < nFileNumOfThisTime; i++) {
						// Record i starts right after the header, at MY_LEN + i *
						// REC_FILE_INFO.MY_LEN.
						stRecFileInfo = new REC_FILE_INFO(
								byts,
								MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.MY_LEN
										+ (REC_FILE_INFO.MY_LEN) * i);
						try {
							st = df.parse(stRecFileInfo.getchStartTime());
							end = df.parse(stRecFileInfo.getchEndTime());
						} catch (Exception e) {
							// A record whose times don't parse is skipped.
							e.printStackTrace();
							continue;
						}

						ConstantRemoteRecording rec = new ConstantRemoteRecording(
								stRecFileInfo, st, end);
						rec.setStartTimeStr(utcFormatter.format(st));
						rec.setEndTimeStr(utcFormatter.format(end));
						// type 2 recordings are not constant recordings
						if (stRecFileInfo.getchnRecType() != 2) {
							// contains compares with equals, so a record that arrives again in a
							// repeated page is not added twice.
							if (!mRecordingConst.contains(rec))
								mRecordingConst.add(rec);
						}
					}

					// MSG_LIST is sent once the last page has arrived, when the end number equals a
					// non-zero total. MSG_EMPTY is sent when the day has no files. Any other page sends
					// nothing, because more pages are expected.
					if (stResp.getnFileTotalNum() != 0 && stResp.getnEndNoOfThisTime() == stResp
							.getnFileTotalNum()) {

						Message m = Message.obtain();
						m.what = CameraOverviewFragment.MSG_LIST;
						mOverviewHandler.sendMessage(m);
					} else if (stResp.getnFileTotalNum() == 0) {
						Message m = Message.obtain();
						m.what = CameraOverviewFragment.MSG_EMPTY;
						mOverviewHandler.sendMessage(m);
					}
				}

				break;
			case 427:// start playing a recording file
				if (msg.obj != null) {
					byte[] byts = (byte[]) msg.obj;
					MSG_START_PLAY_REC_FILE_RESP stResp = new MSG_START_PLAY_REC_FILE_RESP(
							byts);
					String str = String.format("result=%d aparam=%d file=%s",
							stResp.getnResult(), stResp.getnAudioParam(),
							stResp.getchFilePath());
					System.out.println(str);
				}
				break;
			}
		}
	};

	public void sendParams(int brightness, int contrast, int saturation,
			int flip, int ir) {
		// The resolution the camera last reported is sent back unchanged, so only the picture
		// values passed in are changed; the mask and the trailing arguments are fixed.
		MSG_GET_CAMERA_PARAM_RESP resp = mCamObjs[0].getParamResponse();
		int mask = 406;
		int ret = mCamObjs[0].setCameraParam(resp.nResolution, brightness,
				contrast, saturation, 0, flip, ir, mask, 1, 1, 0, "TEMP_HUM");

		Log.e("P2PCam", "send params ret: " + ret);
	}

	/**
	 * Lets the soundwave thread end once its task is done, so a page's manager leaves none behind.
	 */
	public void destroySoundwave() {
		// Tasks already queued still run before the thread ends.
		mExecutorService.shutdown();
	}

	public void destroyCamApi() {
	}

	@Override
	public void onTimerUpdate() {
	}

	@Override
	public void updateMsg(Object obj, int nMsgType, byte[] pMsg, int nMsgSize,
			int pUserData) {
		// Called on a library thread; reposting hands the bytes to MsgHandler, so all parsing and
		// listener calls happen on that handler's Looper.
		Message msg = MsgHandler.obtainMessage();
		msg.what = nMsgType;
		msg.obj = pMsg;
		MsgHandler.sendMessage(msg);
	}

	@Override
	public void updateFrameInfo(Object obj, int nWidth, int nHeigh) {
	}

	@Override
	public void updateBmpFrame(Object obj, byte[] rawVideoData, Bitmap bmp) {
	}

	// 搜索设备
	@Override
	public void onLANSearch(byte[] pData, int nDataSize) {
		// The DID is parsed on the callback thread and passed to mHandler, whose SEARCH_ON_LAN
		// case decides whether to keep it.
		SEARCH_RESP objSearchResp = new SEARCH_RESP(pData);
		Message msg = new Message();
		msg.what = WHAT_SEARCH_ON_LAN;
		msg.obj = objSearchResp.getDID();
		mHandler.sendMessage(msg);
	}

	@Override
	public void onEvent(String pDID, int nEventType, int pUserData) {
		// Events for any other DID are ignored; event types 1 to 3 only set strMsg.
		if (STR_DID.equals(pDID)) {
			switch (nEventType) {
			case 1:
				strMsg = "EVENT_TYPE_MOTION_ALARM";
				break;
			case 2:
				strMsg = "EVENT_TYPE_INPUT_ALARM";
				break;
			case 3:
				strMsg = "EVENT_TYPE_AUDIO_ALARM";
				break;

			}
		}
	}

	public int getConstantRecordingCount() {
		return mConstantRecordingCount;
	}

	public void setConstantRecordingCount(int count) {
		mConstantRecordingCount = count;
	}

	public Date getConstantRecordingTimeFilter() {
		return mConstantRecordingFilterDate;
	}

	public void setConstantRecTimeFilter(Date d) {
		mConstantRecordingFilterDate = d;
	}

	public final void rebootCamera() {
		mCamObjs[0].rebootCamera();
	}

	public void connect(String did, String user, String pass, String name) {
		// The credentials must be set before connectDev; the outcome arrives later as a connection
		// status message through updateMsg and MsgHandler.
		mCamObjs[0].setDid(did);
		mCamObjs[0].setUser(user);
		mCamObjs[0].setPwd(pass);
		mCamObjs[0].setName(name);
		mCamObjs[0].connectDev();
	}

	public void clearConstantRecordingList() {
		mRecordingConst.clear();
	}

	public void clearEventRecordingList() {
		mRecordingEvent.clear();
	}

	public void disconnect() {
		// The flag is cleared before the library disconnect, so it is false even if that call is
		// slow.
		isconnect = false;
		mCamObjs[0].disconnectDev();
	}

	public void setRecordListener(OnMessageReceivedListener l) {
		mMessageListener = l;
	}

	private Handler mOverviewHandler;

	/**
	 * Runs on a new thread. Events are appended to both the full and the displayed lists, and
	 * neither list is cleared here. A failed request reaches the listener as null.
	 */
	public void getVideoArchive(final HttpUtil.OnVideoItemReceived listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The debug post is sent only after setDebugPostURL has given a URL, which also
				// turns the post on, and it runs before the archive request.
				if (DEBUG_POST_URL != null && mDebugPostEnabled) {
					HttpUtil.postRequest(DEBUG_POST_URL);
				}
				HttpUtil.getVideoArchive(mCameraId,
						new HttpUtil.OnVideoItemReceived() {
							@Override
							public void onVideoItemsReady(
									List<EventRemoteRecording> events) {
								// The same lock as filterEventRecordings, so appending never
								// overlaps a filter pass; the listener is called while the lock is
								// held, with null on failure.
								synchronized (P2PCameraManager.this) {
									if (events != null) {
										mRecordingEvent.addAll(events);
										mDisplayedRecordingEvent.addAll(events);
									}
									listener.onVideoItemsReady(events);
								}
							}
						});
			}
		});
		t.start();
	}

	public void getVideoArchiveItemForId(final int id,
			final HttpUtil.OnVideoArchiveItemReceived listener) {
		// Runs the request off the caller's thread; the listener gets the result straight from
		// HttpUtil, without this class's lock.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtil.getVideoArchiveFileList(id, listener);
			}
		});
		t.start();
	}

	public void deleteConstantRecording(ConstantRemoteRecording remote) {
	}

	/**
	 * mon is compared with Calendar.MONTH, so it must be zero-based (January is 0). Only events on
	 * the chosen day at or before h:min are kept.
	 */
	public synchronized void filterEventRecordings(int y, int mon, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, mon);
		c.set(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, min);
		// Display recordings that are less than or equal to chosen date
		List<EventRemoteRecording> list = new LinkedList<EventRemoteRecording>();
		Calendar tmpCal = Calendar.getInstance();
		for (int i = 0; i < mRecordingEvent.size(); i++) {
			EventRemoteRecording rec = mRecordingEvent.get(i);
			tmpCal.setTime(rec.mDate);
			// With h=14 and min=30, events at 14:30 and 09:59 are kept, while 14:31 and 15:00 are
			// dropped.
			if ((tmpCal.get(Calendar.YEAR) == y)
					&& (tmpCal.get(Calendar.MONTH) == mon)
					&& (tmpCal.get(Calendar.DATE) == d)
					&& ((tmpCal.get(Calendar.HOUR_OF_DAY) == h && tmpCal
							.get(Calendar.MINUTE) <= min) || (tmpCal
							.get(Calendar.HOUR_OF_DAY) < h))) {
				list.add(rec);
			}
		}
		// The displayed list is refilled in place, so references already handed out by
		// getDisplayedEventRecordings see the new content.
		mDisplayedRecordingEvent.clear();
		mDisplayedRecordingEvent.addAll(list);
		Message m = Message.obtain();
		m.what = CameraOverviewFragment.MSG_EVENT_FILTERED;
		// The message carries the live list object, so a later getVideoArchive append also shows
		// up in it.
		m.obj = mDisplayedRecordingEvent;
		mOverviewHandler.sendMessage(m);
	}

	public EventRemoteRecording getEarliestEventRecording() {
		return mEarliestRecording;
	}

	public EventRemoteRecording getLatestEventRecording() {
		return mLatestRecording;
	}

	/**
	 * These getters return the live lists without taking the lock.
	 */
	public List<EventRemoteRecording> getEventRecordings() {
		return mRecordingEvent;
	}

	public List<EventRemoteRecording> getDisplayedEventRecordings() {
		return mDisplayedRecordingEvent;
	}

	public List<ConstantRemoteRecording> getConstantRecordings() {
		return mRecordingConst;
	}

	private static String getSsid(WifiManager wifiManager) {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo reports the SSID with double quotes around it, and those quotes are removed so
		// it can be compared with a plain name.
		return wifiInfo != null ? wifiInfo.getSSID().replace("\"", "") : "";
	}

	public void setDebugPostURL(String url) {
		// The URL is static, so it applies to every manager instance, while the enable flag
		// belongs to this instance only.
		mDebugPostEnabled = true;
		DEBUG_POST_URL = url;
	}

	private static void log(String msg) {
		Log.e(TAG, msg);
	}
}
