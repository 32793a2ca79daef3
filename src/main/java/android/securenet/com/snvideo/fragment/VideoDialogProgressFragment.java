/*
 * Shows an indeterminate progress page while a P2PCameraManager sends Wi-Fi settings to a camera
 * by soundwave, then removes itself and reports a status string to a Cordova callback. setup
 * registers a receiver and starts a Wi-Fi scan. When results arrive, the receiver gives them to
 * the manager to pick a mode and then starts the soundwave with the SSID, password, did and a
 * delegate. The delegate, the close button and a countdown timer all turn events into mHandler
 * messages, so the fragment removal and the callback run on the handler's thread. A nested help
 * page offers close, which reports "cancel", and try again, which shows a VideoDialogFragment.
 */
package android.securenet.com.snvideo.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbedor.cove6production.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoDialogProgressFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = VideoDialogProgressFragment.class.getSimpleName();
    /**
     * Message codes for mHandler; every case removes this fragment and forwards msg.obj to the
     * Cordova callback, except MSG_TASK_DONE, which always forwards the fixed string "check".
     */
    public static final int MSG_CONFIG_OK                = 0x33;
    public static final int MSG_TASK_DONE                = 0x55;
    public static final int MSG_CORDOVA_STATUS_READY     = 0x66;
    public static final int MSG_CHECK_STATUS             = 0x44;

    /**
     * Events the camera manager reports during the soundwave; SoundwaveDelegateImpl below turns
     * each one into a mHandler message.
     */
    public interface SoundwaveDelegate {
        void onSoundwaveComplete(String status);
        void onConfigOKCalled();
        void onTaskFinished();
        void onCheckStatus();
    }

    /**
     * Receives the final status string, such as "ok", "check" or "cancel", after the page showing
     * progress or help has been removed.
     */
    public interface CordovaSoundwaveCallback{
        void onSoundwaveStatusReadyForCordova(String status);
    }

    /**
     * Single thread that runs the ConnectionTimer once a second; it is shut down when the count
     * reaches zero or in onDetach.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newScheduledThreadPool(1);
    private TextView mProgressLabel;
    private ConnectionTimer mConnTimer;
    private CordovaSoundwaveCallback mCordovaCallback;


    private ProgressBar mProgressBar;
    private String mDid;
    private String mQuotedSsid;
    private String mPass;
    private String mSsid;
    private String mConnectedSsid;
    private int mLayoutId;

    /**
     * Set just before startScan and cleared when a scan-results broadcast arrives, so
     * initWifiScanConfig starts no second scan while this one is pending.
     */
    private boolean mIsScanning = false;
    /**
     * Created in initWifiScanConfig, refilled in place on each broadcast and nulled in onDetach.
     */
    private LinkedList<ScanResult> mScanResults;
    private WiFiReceiver mReceiver;
    private P2PCameraManager mCameraManager;

    /**
     * The single delegate instance shared by initSoundwave, the timer and closeDialog; onDetach
     * sets it to null.
     */
    public SoundwaveDelegateImpl mSoundwaveDelegate = new SoundwaveDelegateImpl();

    /**
     * Built without an explicit Looper, so it is bound to the thread that constructs the fragment;
     * messages sent from the timer thread are handled there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONFIG_OK: {
                    try {
                        // The commit is queued rather than run at once, so the callback below is
                        // called before the removal takes place; both calls share one try, so an
                        // exception from the transaction skips the callback.
                        getFragmentManager().beginTransaction().remove(VideoDialogProgressFragment.this).commit();
                        mCordovaCallback.onSoundwaveStatusReadyForCordova((String) msg.obj);
                    } catch(Exception e) { e.printStackTrace(); }
                    break;
                }
                case MSG_TASK_DONE:{
                    try {
                        // msg.obj is ignored here, so "check" is sent whether the message came
                        // from onTaskFinished or from onCheckStatus.
                        getFragmentManager().beginTransaction().remove(VideoDialogProgressFragment.this).commit();
                        mCordovaCallback.onSoundwaveStatusReadyForCordova("check");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_CORDOVA_STATUS_READY:{
                    try {
                        getFragmentManager().beginTransaction().remove(VideoDialogProgressFragment.this).commit();
                        mCordovaCallback.onSoundwaveStatusReadyForCordova((String) msg.obj);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_CHECK_STATUS:{
                    try {
                        getFragmentManager().beginTransaction().remove(VideoDialogProgressFragment.this).commit();
                        mCordovaCallback.onSoundwaveStatusReadyForCordova((String) msg.obj);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    public class WiFiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter matches only the action, so any scan-results broadcast clears the flag,
            // not just the one from the scan started here.
            mIsScanning = false;
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> list = wm.getScanResults();

            // The list is cleared and refilled rather than replaced, so the manager always
            // receives the same LinkedList instance.
            mScanResults.clear();
            mScanResults.addAll(list);

            // Posted so that determineMode runs before initSoundwave, both on the handler's
            // thread; every broadcast posts again and restarts the soundwave with the same
            // settings.
            mHandler.post(new Runnable() {
                public void run() {
                    mCameraManager.determineMode(mSsid, mScanResults);
                    mCameraManager.initSoundwave(mSsid, mPass, mDid, mSoundwaveDelegate);
                }
            });
        }
    }

    public class SoundwaveDelegateImpl implements SoundwaveDelegate {
        @Override
        public void onSoundwaveComplete(String status) {
            // obtainMessage takes a pooled Message already targeted at mHandler, so sendMessage
            // needs no extra setup.
            Message message = mHandler.obtainMessage();
            message.what = MSG_CORDOVA_STATUS_READY;
            message.obj = status;
            mHandler.sendMessage(message);
        }

        @Override
        public void onConfigOKCalled() {
            Log.e(TAG, "onConfigOKCalled");

            Message message = mHandler.obtainMessage();
            message.what = MSG_CONFIG_OK;
            // The handler removes this page and hands this "ok" to the Cordova callback.
            message.obj = "ok";
            mHandler.sendMessage(message);
        }

        @Override
        public void onTaskFinished() {
            Log.e(TAG, "onTaskFinished; task finished without callback");

            Message message = mHandler.obtainMessage();
            // No obj is set, because the MSG_TASK_DONE case supplies "check" itself.
            message.what = MSG_TASK_DONE;
            mHandler.sendMessage(message);
        }

        // Reported through MSG_TASK_DONE, which hands "check" to the Cordova callback
        public void onCheckStatus() {
            Log.e(TAG, "onCheckStatus");

            Message message = mHandler.obtainMessage();
            message.what = MSG_TASK_DONE;
            message.obj = "check";
            mHandler.sendMessage(message);
        }
    }


    /**
     * Undoes the registration made in initWifiScanConfig and stops the timer's and the manager's
     * soundwave executors. Fields are nulled afterwards, so later delegate or callback paths must
     * check for null.
     */
    public void onDetach() {
        getActivity().unregisterReceiver(mReceiver);
        if (mCameraManager != null) mCameraManager.destroySoundwave();
        mSoundwaveDelegate  = null;
        mCameraManager      = null;
        mConnTimer          = null;
        // mScanResults is created in initWifiScanConfig, so this clear relies on onCreateView
        // having run setup first.
        mScanResults.clear();
        mScanResults        = null;
        mReceiver           = null;
        // shutdown lets a tick that is already running finish but starts no more; if the timer has
        // already shut the executor down, this call has no effect.
        mExecutorService.shutdown();

        super.onDetach();
    }

    /**
     * Values are stored straight into fields; mSsid later decides in setup whether the manager and
     * timer are created.
     */
    public static VideoDialogProgressFragment newInstance(String quotedSsid, String pass, String did, String ssid, String connectedSsid, int layoutId, CordovaSoundwaveCallback cb) {
        VideoDialogProgressFragment frag = new VideoDialogProgressFragment();
        frag.mQuotedSsid    = quotedSsid;
        frag.mPass          = pass;
        frag.mDid           = did;
        frag.mSsid          = ssid;
        frag.mLayoutId      = layoutId;
        frag.mConnectedSsid = connectedSsid;
        frag.mCordovaCallback = cb;

        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is fixed here; mLayoutId is only the container id used later when replacing
        // this page.
        View view = inflater.inflate(R.layout.video_dialog_scan_fragment, container, false);

        mProgressBar = view.findViewById(R.id.video_dialog_progress);
        mProgressLabel = view.findViewById(R.id.video_dialog_label);
        mProgressBar.setIndeterminate(true);

        view.findViewById(R.id.video_dialog_close).setOnClickListener(this);

        // setup runs on every view creation, each time registering a receiver and starting a scan.
        setup(view);
        return view;
    }

    protected void setup(View view) {
        initWifiScanConfig();
        // With a null mSsid only the receiver and the scan are started; no manager or timer is
        // created.
        if (mSsid != null) {
            mCameraManager = new P2PCameraManager(getActivity().getApplicationContext(), mDid, new Handler());
            mCameraManager.mSoundwaveComplete = false;
            // Worked count: the first tick runs at once and takes 60 to 59, so the 60th tick,
            // about 59 seconds later, reaches zero and starts the status check.
            mConnTimer = new ConnectionTimer(60);
            mExecutorService.scheduleAtFixedRate(mConnTimer, 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.video_dialog_close: {
                closeDialog();
                break;
            }
        }
    }


    private void closeDialog(){
        // onDetach nulls the delegate, so a close after detach does nothing. Otherwise "cancel"
        // travels through MSG_CORDOVA_STATUS_READY, whose handler removes this page and tells the
        // Cordova callback.
        if (mSoundwaveDelegate != null){
            mSoundwaveDelegate.onSoundwaveComplete("cancel");
        }
    }

    public class ConnectionTimer implements Runnable {
        /**
         * Changed only by the single executor thread, so it needs no synchronization.
         */
        int count;

        ConnectionTimer(int seconds) {
            count = seconds;
        }

        public void run() {
            count--;
            Log.e(TAG, "count: " + count);
            // Only an exact zero triggers the check; after shutdown no further ticks are
            // scheduled, so the count stops at zero.
            if (count == 0) {
                mExecutorService.shutdown();
                mSoundwaveDelegate.onCheckStatus();
            }
        }
    }

    /**
     * The receiver is registered before startScan so that the broadcast for this scan is caught,
     * and the list is created before that broadcast can be handled.
     */
    private void initWifiScanConfig() {
        mReceiver = new WiFiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        getActivity().registerReceiver(mReceiver, intentFilter);

        mScanResults = new LinkedList<>();

        if(!mIsScanning) {
            mIsScanning = true;
            WifiManager wm = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wm.startScan();
        }
    }

    private void showHelpFragment() {
        // A help page is created and put into mLayoutId only when none is found under its tag; it
        // receives the did, the container and the callback.
        VideoHelpFragment frag = (VideoHelpFragment) getFragmentManager().findFragmentByTag(VideoHelpFragment.TAG);
        if(frag == null) {
            frag = VideoHelpFragment.newInstance(mDid, mLayoutId, mCordovaCallback);
            getFragmentManager().beginTransaction().replace(mLayoutId, frag, VideoHelpFragment.TAG).commit();
        }
    }

    /**
     * Help page shown in the same container; it keeps only the did, the container id and the
     * callback, enough to report to Cordova or to restart the dialog.
     */
    public static class VideoHelpFragment extends Fragment implements View.OnClickListener {
        public static final String TAG = VideoHelpFragment.class.getSimpleName();
        String mDid;
        int mLayoutId;
        CordovaSoundwaveCallback mCordovaCallback;

        private void replaceFragment(Fragment frag, String tag) {
            getFragmentManager().beginTransaction().replace(mLayoutId, frag, tag).commit();
        }

        public static VideoHelpFragment newInstance(String did, int layoutId, CordovaSoundwaveCallback cb) {
            VideoHelpFragment frag = new VideoHelpFragment();
            frag.mDid = did;
            frag.mLayoutId = layoutId;
            frag.mCordovaCallback = cb;
            return frag;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.video_help_fragment, container, false);

            v.findViewById(R.id.video_dialog_close).setOnClickListener(this);
            v.findViewById(R.id.video_dialog_try_again).setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.video_dialog_close: {
                    // The page is removed and "cancel" reported only when a callback was given;
                    // without one the click does nothing.
                    if(mCordovaCallback != null){
                        getFragmentManager().beginTransaction().remove(this).commit();
                        mCordovaCallback.onSoundwaveStatusReadyForCordova("cancel");
                    }

                    break;
                }
                case R.id.video_dialog_try_again: {
                    // With no VideoDialogFragment under its tag, a new one replaces this page in
                    // mLayoutId; when one already exists, this page is only removed.
                    VideoDialogFragment frag = (VideoDialogFragment) getFragmentManager().findFragmentByTag(VideoDialogFragment.TAG);
                    if(frag == null) {
                        frag = VideoDialogFragment.newInstance(mDid, mLayoutId, mCordovaCallback);
                        replaceFragment(frag, VideoDialogFragment.TAG);
                    } else {
                        getFragmentManager().beginTransaction().remove(this).commit();
                    }
                    break;
                }
            }
        }
    }

}
