/*
 * Hosts a single peer-to-peer camera: live video in portrait beside a two-tab pager of recordings,
 * and a landscape player overlay for live view, stored constant recordings and event clips. The
 * camera manager built in onCreate owns the camera object at index 0 and reports back through
 * handler messages and listener callbacks. The handler turns those messages into notifications on
 * an Observable, and each tab fragment subscribes to it when the pager creates it. connect is
 * issued in onCreateView, onConnect then requests camera data and today's list, and onDetach
 * disconnects and restores the activity's original orientation. Event clips play through a
 * MediaPlayer drawn on the landscape container's surface, while constant recordings play through
 * the camera's own playback calls.
 */
package android.securenet.com.snvideo.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.securenet.com.snvideo.data.EventArchiveRecording;
import android.securenet.com.snvideo.data.HttpUtil;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.view.CameraContainerLand;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.samplesep2p_appsdk.CallbackService;
import com.example.samplesep2p_appsdk.CamObj;
import com.example.samplesep2p_appsdk.TouchedView;
import com.p2p.MSG_GET_DATETIME_RESP;
import com.p2p.MSG_GET_DEVICE_VERSION_RESP;
import com.fenbedor.cove6production.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

public class CameraOverviewFragment extends Fragment implements View.OnClickListener, CameraContainerLand.CameraContainerDelegate, P2PCameraManager.OnMessageReceivedListener,
                                        VideoItemDelegate, SurfaceHolder.Callback, CalendarDialogFragment.OnDateChosenListener, CamObj.OnGetDateTimeReceivedListener, CamObj.OnVersionInfoReceivedListener {
    public static final String TAG = CameraOverviewFragment.class.getSimpleName();

    public static final String ARG_RES_ID = "arg_res_id";
    public static final String ARG_KEY_DID = "arg_key_did";
    public static final String ARG_KEY_USER = "arg_key_user";
    public static final String ARG_KEY_PWD = "arg_key_pwd";
    public static final String ARG_KEY_LABEL = "arg_key_label";
    public static final String ARG_KEY_ID = "arg_key_id";
    public static final String ARG_ACC_ID_NEW = "arg_acc_id_new";
    public static final String ARG_KEY_JID = "arg_key_jid";
    public static final String ARG_KEY_BASE_URI = "arg_key_base_uri";

    /**
     * Message codes for mHandler, sent by P2PCameraManager.
     */
    public static final int MSG_EMPTY = 0x1337;
    public static final int MSG_LIST = 0x1338;
    public static final int MSG_EVENT_FILTERED = 0x133a;

    /**
     * Static, so every instance shares these titles; onCreate fills them from string resources
     * before the pager adapter reads them in getPageTitle.
     */
    private static final String[] mTabTitles = new String[2];

    private TextView mTextViewDate, mTextViewLocation;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private DatePickerDialog mDateDialog;
    private TouchedView mTouchedView;
    private ProgressBar mProgressBar;
    private CameraContainerLand mCamContainer;

    private String mDid, mUser, mPwd, mLabel, mId, mAccountIdNew;
    private boolean mMicEnabled, mAudioEnabled;
    private int mOriginalOrientation, mCurrentTime, mParentResId;

    /**
     * Keeps the once-a-second clock task re-posting itself; onDetach clears it so the task stops
     * after its next run.
     */
    private boolean mTimeEnabled = true;
    private static final int TAB_COUNT = 2;
    private TimeUpdateTask mTimeUpdateTask;

    private FragmentAdapter mFragmentAdapter;
    private RelativeLayout mDateCont;

    /**
     * Carries list and filter notifications to the tab fragments that FragmentAdapter registers as
     * observers.
     */
    private P2PObservable mObservable = new P2PObservable();
    private P2PCameraManager mCameraManager;
    /**
     * Constant recording now in playback, or null in live mode; the seek and play callbacks read
     * its file path.
     */
    private ConstantRemoteRecording mCurrentItem;

    /**
     * Static, so a URL set on any instance is passed to every manager created in a later onCreate.
     */
    private static String DEBUG_POST_URL;
    /**
     * Set in onPause only when live video was running, so onResume restarts only what it stopped.
     */
    private boolean mVideoWasPlaying = false;

    /**
     * Packs the connection details into the arguments Bundle, which onCreate reads back; the DID
     * must be non-null because onCreateView lowercases it.
     */
    public static CameraOverviewFragment newInstance(int parentResId, String did, String user, String pwd,
                                                     String label, String id, String accountIdNew, String jSessionId, String baseURI) {
        CameraOverviewFragment frag = new CameraOverviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_DID, did);
        args.putString(ARG_KEY_USER, user);
        args.putString(ARG_KEY_PWD, pwd);
        args.putString(ARG_KEY_LABEL, label);
        args.putString(ARG_KEY_ID, id);
        args.putString(ARG_KEY_JID, jSessionId);
        args.putString(ARG_ACC_ID_NEW, accountIdNew);
        args.putString(ARG_KEY_BASE_URI, baseURI);
        args.putInt(ARG_RES_ID, parentResId);
        frag.setArguments(args);

        return frag;
    }

    public void setDebugPostURL(String url) {
        DEBUG_POST_URL = url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTabTitles[0] = getString(R.string.constant);
        mTabTitles[1] = getString(R.string.events);

        Bundle args = getArguments();
        // Saved so onDetach can restore the activity's orientation after playback forced
        // landscape.
        mOriginalOrientation = getActivity().getRequestedOrientation();

        if(args != null) {
            mDid = args.getString(ARG_KEY_DID);
            mUser = args.getString(ARG_KEY_USER);
            mPwd = args.getString(ARG_KEY_PWD);
            mLabel = args.getString(ARG_KEY_LABEL);
            mId = args.getString(ARG_KEY_ID);
            mAccountIdNew = args.getString(ARG_ACC_ID_NEW);
            mParentResId = args.getInt(ARG_RES_ID);
            // These HttpUtil fields are static, so the base URI and session id set here hold for
            // every HttpUtil user until another fragment overwrites them.
            HttpUtil.BASE_URI = args.getString(ARG_KEY_BASE_URI);
            HttpUtil.J_SESSION_ID = args.getString(ARG_KEY_JID);
        }

        // The manager receives the field-initialised message handler; the field is then replaced
        // below, so the manager keeps posting to the original one.
        mCameraManager = new P2PCameraManager(getActivity(), mId, mHandler);
        if(DEBUG_POST_URL != null) mCameraManager.setDebugPostURL(DEBUG_POST_URL);

        Intent intent = new Intent();
        intent.setClass(getActivity(), CallbackService.class);
        // The callback service must be running before the manager is registered as its LAN-search
        // and event interface.
        getActivity().startService(intent);

        CallbackService.setLANSearchInterface(mCameraManager);
        CallbackService.setEventInterface(mCameraManager);
        mCameraManager.setRecordListener(this);
        // From here on mHandler is a plain Handler, used only to post TimeUpdateTask ticks.
        mHandler = new Handler();

        // Asks for microphone access up front with request code 1; onMicrophoneClicked checks
        // again before starting talk.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO }, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through an AppCompat theme wrapper so the design-library TabLayout in this
        // layout gets the theme it needs.
        View view = LayoutInflater.from(new ContextThemeWrapper(getActivity(), android.support.design.R.style.Theme_AppCompat)).inflate(R.layout.cam_overview_fragment_layout, container, false);

        mViewPager = view.findViewById(R.id.cam_overview_viewpager);
        mTextViewDate = view.findViewById(R.id.cam_overview_date);
        mTextViewLocation = view.findViewById(R.id.cam_overview_location);
        mTouchedView = view.findViewById(R.id.cam_overview_camera_feed);
        mTabLayout = view.findViewById(R.id.cam_overview_tab_layout);
        mProgressBar = view.findViewById(R.id.cam_overview_progress);

        mFragmentAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mFragmentAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The calendar filter button appears only when the lowercased DID contains "snp";
        // otherwise it is removed from layout.
        if(mDid.toLowerCase().contains("snp")) view.findViewById(R.id.cam_overview_calendar_button).setOnClickListener(this);
        else view.findViewById(R.id.cam_overview_calendar_button).setVisibility(View.GONE);

        // The portrait feed and the landscape container are both attached to the same camera
        // object, so either can show its frames.
        mCameraManager.connect(mDid, mUser, mPwd, mLabel);
        mTouchedView.attachCamera(mCameraManager.mCamObjs[0]);
        mDateCont = view.findViewById(R.id.cam_overview_date_cont);
        mCamContainer = (CameraContainerLand) inflater.inflate(R.layout.cam_container_land, container ,false);
        mCamContainer.getTouchedView().attachCamera(mCameraManager.mCamObjs[0]);
        mCamContainer.setLabel(mLabel);
        mCamContainer.setDelegate(this);
        mCameraManager.mCamObjs[0].addDateTimeListener(this);
        mCameraManager.mCamObjs[0].setVersionListener(this);
        ((ViewGroup) view).addView(mCamContainer);
        mCameraManager.mCamObjs[0].setTimestampListener(mCamContainer);

        // The spinner stays up and the feed hidden until onConnect swaps them.
        mProgressBar.setVisibility(View.VISIBLE);
        mTouchedView.setVisibility(View.INVISIBLE);

        int orientation = getResources().getConfiguration().orientation;
        // Applies the right view set for the orientation the fragment starts in; later changes
        // arrive through onConfigurationChanged.
        checkOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Lets the MediaPlayer attach to and detach from this surface as it is created and
        // destroyed.
        mCamContainer.getSurfaceView().getHolder().addCallback(this);
        mCameraManager.mCamObjs[0].startSearchInLAN();

        return view;
    }

    @Override
    public void onDetach() {
        // Teardown: stop the clock, detach both views from the camera, stop and disconnect, drop
        // listeners, release the media player, then restore orientation.
        super.onDetach();

        mTimeEnabled = false;
        mTouchedView.deattachCamera();
        mCamContainer.getTouchedView().deattachCamera();
        mCameraManager.mCamObjs[0].stopVideo();
        mCameraManager.mCamObjs[0].disconnectDev();
        mCameraManager.setRecordListener(null);
        mCameraManager.mCamObjs[0].clearDateListeners();
        resetMediaPlayer();
        mCameraManager = null;
        mViewPager = null;
        getActivity().setRequestedOrientation(mOriginalOrientation);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops live video while paused and remembers it, so onResume restarts it.
        if(mCameraManager.mCamObjs[0].isStartVideo()) {
            mCameraManager.mCamObjs[0].stopVideo();
            mVideoWasPlaying = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mVideoWasPlaying) {
            mCameraManager.mCamObjs[0].startVideo();
            mVideoWasPlaying = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cam_overview_calendar_button :
                showCalendarFragment();
                break;
        }
    }

    @Override
    public void onGetDateTimeReceived(MSG_GET_DATETIME_RESP response) {
        Calendar calendar = Calendar.getInstance();
        // The response gives seconds, multiplied by 1000L into epoch milliseconds; the long
        // literal keeps the product from overflowing int.
        Date date = new Date(response.getnSecToNow()*1000L);

        calendar.setTime(date);

        int year  = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day   = calendar.get(Calendar.DAY_OF_MONTH);

        String monthString = String.format(Locale.getDefault(), "%02d", month);
        String dayString   = String.format(Locale.getDefault(), "%02d", day);

        // Month and day are zero-padded to two digits, so year followed by "03" and "07" parses to
        // one eight-digit yyyymmdd number for the camera's day listing.
        mCameraManager.mCamObjs[0].getRemote_rec_file_by_yyyymmdd(Integer.parseInt(year + monthString + dayString), 3, 1, 1000);

        // Removes any earlier clock task so only one ticks, each restart resyncing the displayed
        // time to the camera's clock.
        if(mTimeUpdateTask != null) mHandler.removeCallbacks(mTimeUpdateTask);

        mTimeUpdateTask = new TimeUpdateTask(date);
        mHandler.post(mTimeUpdateTask);
    }

    @Override
    public void onConstantVideoPlayback(ConstantRemoteRecording item) {
        mCameraManager.mCamObjs[0].stopVideo();

        mCameraManager.mCamObjs[0].stopVideo();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

        // Duration in whole seconds: an item whose times differ by 90000 ms gives a length of 90
        // for the seek bar.
        int length = (int)(item.getEndTime().getTime() - item.getStartTime().getTime())/1000;

        mCamContainer.setStartTime(formatter.format(item.getStartTime()));
        mCamContainer.setEndTime(formatter.format(item.getEndTime()));
        mCamContainer.setLength(length);
        mCamContainer.setPlaybackModeEnabled(true);

        // Playback starts from offset 0 of the item's file; mCurrentItem is set afterwards for the
        // seek, play and back handlers.
        mCameraManager.mCamObjs[0].startPlayback(0, 0, item.getFilePath());
        mCamContainer.resetSeekBar();
        mCurrentItem = item;
    }

    @Override
    public void onEventVideoPlayback(EventArchiveRecording item) {
        try {
            setupMediaPlayer();

            // Only the first URL of the event item is played.
            Uri uri = Uri.parse(item.mItems.get(0));
            Map<String, String> headerMap = new LinkedHashMap<>(); //maintains order
            // The session cookie goes in as a request header so the HTTP stream is fetched under
            // the same login as HttpUtil.
            headerMap.put("Cookie", "JSESSIONID=" + HttpUtil.J_SESSION_ID + "\r\n");
            mMediaPlayer.setDataSource(getActivity(), uri, headerMap);

            // prepare blocks until the stream is ready or fails; failures are only printed, and
            // the switch to landscape below still happens.
            try { mMediaPlayer.prepare(); } catch(Exception e) { e.printStackTrace(); }
        } catch(Exception e) { e.printStackTrace(); }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Posted to the container so the playback-mode change runs on its UI queue after the
        // orientation request.
        mCamContainer.post(new Runnable() {
            @Override
            public void run() {
                mCamContainer.setPlaybackModeEnabled(true, true);
                mCamContainer.resetSeekBar();
            }
        });
    }

    private void showCalendarFragment() {
        CalendarDialogFragment frag;

        // The constant tab opens a plain date picker; the events tab also passes the manager's
        // event recordings.
        if(mViewPager.getCurrentItem() == 0) frag = CalendarDialogFragment.newInstance(this);
        else frag = CalendarDialogFragment.newInstance(this, mCameraManager.getEventRecordings());

        frag.show(getFragmentManager(), CalendarDialogFragment.TAG);
    }

    @Override
    public void onConnect() {
        // Today's date from the phone's clock, padded as yyyymmdd for the first recording request;
        // onGetDateTimeReceived repeats it with the camera's own date.
        Calendar calendar = Calendar.getInstance();

        int year  = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day   = calendar.get(Calendar.DAY_OF_MONTH);

        String monthString = String.format(Locale.getDefault(), "%02d", month);
        String dayString   = String.format(Locale.getDefault(), "%02d", day);

        // Connection confirmed, so the spinner gives way to the live feed.
        mProgressBar.setVisibility(View.INVISIBLE);
        mTouchedView.setVisibility(View.VISIBLE);
        // The version reply configures the container's buttons and the date-time reply starts the
        // clock, both through this fragment's listeners.
        mCameraManager.mCamObjs[0].getCameraParam();
        mCameraManager.mCamObjs[0].getVersionInfo();
        mCameraManager.mCamObjs[0].getDateTime();
        mCameraManager.mCamObjs[0].getRemote_rec_file_by_yyyymmdd(Integer.parseInt(year + monthString + dayString), 3, 1, 1000);
    }

    @Override
    public void onConnectError() {

    }

    /**
     * month is zero-based: it goes straight into Calendar.MONTH, and month + 1 is used for the
     * yyyymmdd request.
     */
    @Override
    public void onDateChosen(int year, int month, int day, int hour, int minute) {
        mDateDialog = null;

        if(mViewPager.getCurrentItem() == 0) {
            // The constant tab clears the old list, sets the time filter, tells observers through
            // an ObserverMessage, then asks the camera for that day's files.
            mCameraManager.clearConstantRecordingList();

            String monthString = String.format(Locale.getDefault(), "%02d", month + 1);
            String dayString   = String.format(Locale.getDefault(), "%02d", day);

            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            mCameraManager.setConstantRecTimeFilter(calendar.getTime());
            mObservable.setChanged();
            mObservable.notifyObservers(new P2PCameraManager.ObserverMessage(true, false));

            mCameraManager.mCamObjs[0].getRemote_rec_file_by_yyyymmdd(Integer.parseInt(year + monthString + dayString), 3, 1, 1000);
        } else {
            // The events tab filters the recordings the manager already holds instead of asking
            // the camera.
            mCameraManager.filterEventRecordings(year, month, day, hour, minute);
        }
    }

    @Override
    public void onVersionInfoReceived(final MSG_GET_DEVICE_VERSION_RESP response) {
        // The reply may come off the UI thread, so the button setup is posted to the container.
        mCamContainer.post(new Runnable() {
            @Override
            public void run() {
                mCamContainer.configureButtons(response.getProductMode());
            }
        });
    }

    @Override
    public void onVideoForward() {

    }

    @Override
    public void onVideoBack() {

    }

    @Override
    public void onOptionsClicked() {
        FragmentManager fragMan = getFragmentManager();
        // The tag lookup stops a second settings fragment being stacked; the fragment goes into
        // the parent container id and onto the back stack.
        if(fragMan.findFragmentByTag(VideoSettingsMasterFragment.TAG) == null) {
            VideoSettingsMasterFragment frag = VideoSettingsMasterFragment.newInstance(mCameraManager);
            fragMan.beginTransaction().add(mParentResId, frag, VideoSettingsMasterFragment.TAG).addToBackStack(VideoSettingsMasterFragment.TAG).commit();
        }
    }

    @Override
    public void onBackClicked(boolean isPlaybackMode) {
        // Leaves playback mode, unlocks orientation, stops any constant playback, resumes live
        // video and releases the event-clip player.
        mCamContainer.setPlaybackModeEnabled(false, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        mCameraManager.mCamObjs[0].stopVideo();

        mCameraManager.mCamObjs[0].stopVideo();

        // Only constant playback has a camera-side file to stop; event clips are stopped by
        // resetMediaPlayer below.
        if(mCurrentItem != null) mCameraManager.mCamObjs[0].stopPlayback(mCurrentItem.getFilePath());

        mCameraManager.mCamObjs[0].startVideo();
        mCurrentItem = null;
        resetMediaPlayer();
        mCamContainer.resetSeekBar();
    }

    @Override
    public void onLiveClicked() {
        // Does the same switch back to live video as onBackClicked.
        mCamContainer.setPlaybackModeEnabled(false, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        mCameraManager.mCamObjs[0].stopVideo();

        mCameraManager.mCamObjs[0].stopVideo();

        if(mCurrentItem != null) mCameraManager.mCamObjs[0].stopPlayback(mCurrentItem.getFilePath());
        mCameraManager.mCamObjs[0].startVideo();
        mCurrentItem = null;
        resetMediaPlayer();
        mCamContainer.resetSeekBar();
    }

    @Override
    public void onTimestampReceived(int ts) {
        // Kept so onPlayClicked can resume from the last timestamp the container reported.
        mCurrentTime = ts;
    }

    @Override
    public void onNewProgress(int progress) {
        mCurrentTime = progress;

        // Seeking restarts the current file at the new offset; mCurrentItem must be set, as it is
        // only while constant playback is active.
        mCameraManager.mCamObjs[0].stopPlayback(mCurrentItem.getFilePath());
        mCameraManager.mCamObjs[0].startPlayback(0, progress, mCurrentItem.getFilePath());
    }

    @Override
    public void onPlayClicked(boolean paused) {
        // Pause stops the file; resume starts it again at mCurrentTime, the last timestamp or seek
        // position.
        if(paused) mCameraManager.mCamObjs[0].stopPlayback(mCurrentItem.getFilePath());
        else mCameraManager.mCamObjs[0].startPlayback(0, mCurrentTime, mCurrentItem.getFilePath());
    }

    @Override
    public void onVolumeClicked(boolean enabled) {
        mAudioEnabled = enabled;

        if(mAudioEnabled) mCameraManager.mCamObjs[0].startAudio();
        else mCameraManager.mCamObjs[0].stopAudio();
    }

    @Override
    public void onMicrophoneClicked(boolean enabled) {
        // Talk only starts with the microphone permission; without it the permission is requested
        // again and mMicEnabled is left as it was.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mMicEnabled = enabled;

            if(mMicEnabled) mCameraManager.mCamObjs[0].startTalk();
            else mCameraManager.mCamObjs[0].stopTalk();
        } else if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.RECORD_AUDIO }, 1);
        }
    }

    @Override
    public void onSnapClicked() {
        // Sets a flag on the camera object; the toast is shown at once, before any picture is
        // saved.
        mCameraManager.mCamObjs[0].isTakepic = true;
        Toast.makeText(getActivity(), getResources().getString(R.string.ptz_takepic_ok), Toast.LENGTH_LONG).show();
    }

    /**
     * Exists only while an event clip plays; null in live mode and after resetMediaPlayer.
     */
    private MediaPlayer mMediaPlayer;

    private void setupMediaPlayer() {
        // An earlier player is released first, so only one plays and holds its stream.
        resetMediaPlayer();
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.e(TAG, "onBufferingUpdate | percent: " + percent);

                // If the container has returned to live mode while the clip still buffers, the
                // player is stopped.
                if(mCamContainer.isLive()) {
                    try {
                        mMediaPlayer.stop();
                    } catch(Exception e) { e.printStackTrace(); }
                }
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins as soon as the stream is prepared.
                mp.start();
            }
        });

        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onInfo | what: " + what + " extra: " + extra);
                // Returning false leaves info and error events to MediaPlayer's default handling.
                return false;
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError | what: " + what + " extra: " + extra);
                return false;
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion");
            }
        });
    }

    private void resetMediaPlayer() {
        if(mMediaPlayer != null) {
            // Safe to call when no player exists; stop runs only while playing, then reset and
            // release free the stream and mMediaPlayer returns to null.
            if(mMediaPlayer.isPlaying()) mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can be created before any event clip is chosen; the player is then given the
        // display when one exists.
        if(mMediaPlayer == null) return;
        try {
            mMediaPlayer.setDisplay(mCamContainer.getSurfaceView().getHolder());
        }
        catch(IllegalStateException ise) { ise.printStackTrace(); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
            if(mMediaPlayer == null) return;
            try {
                // Detaches the display so the player does not draw to a destroyed surface.
                mMediaPlayer.setDisplay(null);
            }
            catch(IllegalStateException ise) { ise.printStackTrace(); }
    }

    @Override
    public void onVideoItemsFiltered() {

    }

    /**
     * Landscape shows only the player overlay; portrait hides it, shows the date, tabs and feed,
     * and turns off audio and talk.
     */
    private void checkOrientation(boolean isLandscape) {
        if(isLandscape) {
            mCamContainer.setVisibility(View.VISIBLE);
            mDateCont.setVisibility(View.INVISIBLE);
            mViewPager.setVisibility(View.INVISIBLE);
            mTabLayout.setVisibility(View.INVISIBLE);
            mTouchedView.setVisibility(View.INVISIBLE);
        } else {
            if(mAudioEnabled) {
                mAudioEnabled = false;
                mCameraManager.mCamObjs[0].stopAudio();
            }

            if(mMicEnabled) {
                mMicEnabled = false;
                mCameraManager.mCamObjs[0].stopTalk();
            }

            // Clears the overlay's button states so they match the audio and talk turned off just
            // above.
            mCamContainer.resetButtons();
            mCamContainer.setVisibility(View.INVISIBLE);
            mDateCont.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.VISIBLE);
            mTouchedView.setVisibility(View.VISIBLE);
            mTabLayout.requestLayout();
        }
    }

    /**
     * Returns the current frame of the landscape view as a Bitmap, or null when the container or
     * its view is missing; the drawable must be a BitmapDrawable.
     */
    public Bitmap getLastFrame() {
        return mCamContainer != null && mCamContainer.getTouchedView() != null
                ? ((BitmapDrawable)mCamContainer.getTouchedView().getDrawable()).getBitmap() : null;
    }

    //Handler handles messages coming from P2PManager, Observable notifies fragments to update on these messages
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case sets the changed flag first, since Observable ignores notifyObservers
            // without it; list messages send a fixed string and filter results pass msg.obj
            // through.
            switch (msg.what) {
                case MSG_EMPTY:
                    mObservable.setChanged();
                    mObservable.notifyObservers("empty");
                    break;
                case MSG_LIST:
                    mObservable.setChanged();
                    mObservable.notifyObservers("list_items");
                    break;
                case MSG_EVENT_FILTERED:
                    mObservable.setChanged();
                    mObservable.notifyObservers(msg.obj);
                default :
                    break;
            }
        }
    };

    private class FragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let a tab fragment be reused while alive without this adapter keeping it
         * in memory.
         */
        WeakReference<Fragment> constantFragRef, eventFragRef;

        FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;

            // A fragment is created and subscribed to mObservable only when no live reference
            // exists, so a reused tab is not added as an observer again.
            if(position == 0) {
                if(constantFragRef == null || constantFragRef.get() == null) {
                    frag = ConstantCameraTabFragment.newInstance(mCameraManager, CameraOverviewFragment.this);
                    mObservable.addObserver((ConstantCameraTabFragment) frag);
                } else
                    frag = constantFragRef.get();
            } else {
                if(eventFragRef == null || eventFragRef.get() == null) {
                    frag = EventCameraTabFragment.newInstance(mCameraManager, CameraOverviewFragment.this, mId);
                    mObservable.addObserver((EventCameraTabFragment) frag);
                } else
                    frag = eventFragRef.get();
            }

            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a restored fragment rather than one from getItem, so the
            // reference is taken from what it returns.
            Object frag = super.instantiateItem(container, position); //hold references to fragments

            switch(position) {
                case 0 :
                    if(constantFragRef == null || constantFragRef.get() == null)
                        constantFragRef = new WeakReference<>((Fragment)frag);
                    break;
                case 1 :
                    if(eventFragRef == null || eventFragRef.get() == null)
                        eventFragRef = new WeakReference<>((Fragment)frag);
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            // Always two pages, constant and events, matching the two titles.
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }
    }

    private class TimeUpdateTask implements Runnable {
        /**
         * Each task keeps its own formatter and calendar, seeded with the camera's time and
         * advanced locally.
         */
        final SimpleDateFormat formatter;
        Calendar calendar = Calendar.getInstance();

        public TimeUpdateTask(Date date) {
            calendar.setTime(date);

            formatter = new SimpleDateFormat("EEEE, MMMM d, y, h:mm:ss a", Locale.getDefault());
        }

        @Override
        public void run() {
            if(mTimeEnabled) {
                // Adds one second per run, then reposts itself 1000 ms later, so the text counts
                // forward from the camera's time until mTimeEnabled is cleared.
                calendar.add(Calendar.SECOND, 1);
                mTextViewDate.setText(formatter.format(calendar.getTime()));
                mHandler.postDelayed(this, 1000);
            }
        }
    }

    private class P2PObservable extends Observable {
        /**
         * Overriding setChanged declares it in this package, which lets the enclosing fragment
         * call it before each notifyObservers.
         */
        @Override
        protected synchronized void setChanged() {
            super.setChanged();
        }
    }
}
