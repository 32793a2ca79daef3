/*
 * A RelativeLayout that, once inflated, binds its child buttons, seek bar and video views to
 * itself and forwards user actions to a CameraContainerDelegate. It switches between live and
 * playback modes. In live mode the two large buttons toggle volume and microphone and a pulsing
 * heartbeat label is shown; in playback they become snapshot and go-live buttons and the seek
 * controls appear. Timestamps from CamObj move the seek bar unless the user is dragging it or the
 * recording end has been reached. A HeartbeatTask re-posts itself on the view's Handler to fade
 * the heartbeat text while enabled.
 */
package android.securenet.com.snvideo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.samplesep2p_appsdk.CamObj;
import com.example.samplesep2p_appsdk.TouchedView;
import com.fenbedor.cove6production.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Custom widget that defines the behavior of the two large volume and microphone
 * buttons as well as seek bar and whatever else. This should only handle the
 * abstract GUI portion of things and not internal implementation. It tries
 * to be a controller and view.
 */
public class CameraContainerLand extends RelativeLayout
        implements View.OnClickListener, CamObj.OnTimestampReceivedListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Lowercase product identifiers whose devices keep the volume and microphone buttons;
     * configureButtons lowercases its input before comparing.
     */
    private static final String PRODUCT_SN622PT2 = "sn-622pt2";
    private static final String PRODUCT_SN631PT1 = "sn-631pt1";
    private static final String PRODUCT_SN629F1 = "sn-629f1";

    private CheckableButton mPlayButton, mButtonVolume, mButtonMic;
    private ImageButton mButtonFastFwd, mButtonRewind, mButtonMicEnabledIndicator;
    private SeekBar mSeekBar;
    private SurfaceView mSurfaceView;
    private TouchedView mTouchView;
    private TextView mStartTime, mEndTime, mHeartbeatText, mLabel;
    private LinearLayout mPlaybackControlContainer, mSeekContainer;
    private RelativeLayout mButtonContainer;
    /**
     * Cleared while the user drags the seek bar or once playback reaches mLength, so incoming
     * timestamps stop moving the bar.
     */
    private boolean mCanAdvance = true;
    private boolean mIsPlaybackMode;
    /**
     * Recording length in seconds, the same unit as the seek bar maximum and the progress derived
     * from timestamps.
     */
    private int mLength;
    private CameraContainerDelegate mDelegate;
    private List<String> mProductList;
    private String mLabelStr;
    private Handler mHandler;
    private HeartbeatTask mHeartbeatTask = new HeartbeatTask();
    /**
     * Read by HeartbeatTask when each animation ends to decide whether to schedule the next step.
     */
    private boolean mHeartbeatEnabled = true;

    public CameraContainerLand(Context context) {
        super(context);
    }

    public CameraContainerLand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraContainerLand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views are looked up and listeners attached here, so every other method relies on inflation
     * having finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTouchView = findViewById(R.id.cam_container_feed);
        mButtonVolume = findViewById(R.id.cam_container_button_one);
        mButtonMic = findViewById(R.id.cam_container_button_two);
        mButtonMicEnabledIndicator = findViewById(R.id.cam_container_mic_enabled_indicator);
        mPlaybackControlContainer = findViewById(R.id.cam_container_playback_controls);
        mStartTime = findViewById(R.id.cam_container_start_time);
        mEndTime = findViewById(R.id.cam_container_end_time);
        mSeekBar = findViewById(R.id.cam_container_seekbar);
        mSeekContainer = findViewById(R.id.cam_container_seek_cont);
        mButtonContainer = findViewById(R.id.cam_container_button_cont);
        mPlayButton = findViewById(R.id.cam_container_play);
        mSurfaceView = findViewById(R.id.cam_container_surface);
        mHeartbeatText = findViewById(R.id.cam_container_heartbeat_text);
        mButtonFastFwd = findViewById(R.id.cam_container_ff);
        mButtonRewind = findViewById(R.id.cam_container_rewind);

        mButtonFastFwd.setOnClickListener(this);
        mButtonRewind.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mButtonVolume.setOnClickListener(this);
        mButtonMic.setOnClickListener(this);
        mButtonMicEnabledIndicator.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.cam_container_settings).setOnClickListener(this);
        findViewById(R.id.cam_container_back).setOnClickListener(this);
        findViewById(R.id.cam_container_options).setOnClickListener(this);

        mProductList = new LinkedList<>();
        mProductList.add(PRODUCT_SN622PT2);
        mProductList.add(PRODUCT_SN629F1);
        mProductList.add(PRODUCT_SN631PT1);
        mLabel = findViewById(R.id.cam_container_label);
        // The mode starts as live, but child visibilities stay as inflated until
        // setPlaybackModeEnabled is called.
        mIsPlaybackMode = false;
        mHandler = new Handler();
        // Starts the pulsing heartbeat at once; it keeps re-posting itself until
        // setHeartbeatTextVisible(false) clears the flag.
        mHandler.post(mHeartbeatTask);
    }

    /**
     * Each branch does nothing while no delegate is set, so clicks before setDelegate are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cam_container_play: {
                if (mDelegate != null)
                    mDelegate.onPlayClicked(mPlayButton.isChecked());
                break;
            }
            case R.id.cam_container_back: {
                if (mDelegate != null)
                    mDelegate.onBackClicked(mIsPlaybackMode);
                break;
            }
            case R.id.cam_container_options: {
                if (mDelegate != null)
                    mDelegate.onOptionsClicked();
                break;
            }
            // The same button means volume in live mode and snapshot in playback mode.
            case R.id.cam_container_button_one: {
                if (mDelegate != null) {
                    if (!mIsPlaybackMode)
                        mDelegate.onVolumeClicked(mButtonVolume.isChecked());
                    else
                        mDelegate.onSnapClicked();
                }
                break;
            }
            // In live mode the mic state goes to the delegate and the indicator is shown or hidden
            // to match; in playback this button asks to return to live.
            case R.id.cam_container_button_two: {
                if (mDelegate != null) {
                    if (!mIsPlaybackMode) {
                        boolean val = mButtonMic.isChecked();
                        mDelegate.onMicrophoneClicked(val);
                        setMicIndicatorVisible(val);
                    }
                    else {
                        mDelegate.onLiveClicked();
                    }
                }

                break;
            }
            case R.id.cam_container_ff: {
                if (mDelegate != null)
                    mDelegate.onVideoForward();
                break;
            }
            case R.id.cam_container_rewind: {
                if (mDelegate != null)
                    mDelegate.onVideoBack();
                break;
            }
            // Tapping the visible indicator turns the mic off by unchecking the mic button and
            // rerunning its click path, which reports false to the delegate and hides the
            // indicator.
            case R.id.cam_container_mic_enabled_indicator: {
                if (mDelegate != null && !mIsPlaybackMode)
                    if (mButtonMicEnabledIndicator.getVisibility() == View.VISIBLE) {
                        mButtonMic.setChecked(false);
                        this.onClick(mButtonMic);
                    }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Blocks timestamp-driven updates so the bar does not jump under the user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mCanAdvance = false;
    }

    /**
     * Reports the dragged position, lets timestamps move the bar again, and unchecks the play
     * button.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null)
            mDelegate.onNewProgress(seekBar.getProgress());
        mCanAdvance = true;
        mPlayButton.setChecked(false);
        mPlayButton.refreshDrawableState();
    }

    /**
     * The timestamp is treated as milliseconds and turned into whole seconds, e.g. ts 65000 gives
     * progress 65; the cast applies to ts before the division.
     */
    @Override
    public void onTimestampReceived(long ts) {
        int progVal = (int) ts / 1000;
        if (mCanAdvance) {
            mSeekBar.setProgress(progVal);
            if (mDelegate != null) {
                mDelegate.onTimestampReceived(progVal);
            }
            // Once progress reaches the length (e.g. length 120, progVal 120), further updates are
            // blocked until resetSeekBar, and post runs the play-button toggle on the view's UI
            // thread.
            if (mLength <= progVal) {
                mCanAdvance = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayButton.toggle();
                        mPlayButton.refreshDrawableState();
                    }
                });
            }
        }
    }

    /**
     * Returns the surface that is being used for playback
     *
     * @return the reference to the surface
     */
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Hides the mic and speaker buttons if the device
     * doesn't support it
     * @param product the string denoting the product
     */
    public void configureButtons(String product) {
        // A null or empty product changes nothing; matching ignores case, so "SN-629F1" keeps the
        // buttons, and hidden buttons stay INVISIBLE and keep their layout space.
        if (product != null && product.length() != 0) {
            product = product.toLowerCase();
            if (!mProductList.contains(product)) {
                mButtonVolume.setVisibility(View.INVISIBLE);
                mButtonMic.setVisibility(View.INVISIBLE);
                mButtonVolume.setOnClickListener(null);
                mButtonMic.setOnClickListener(null);
            }
        }
    }

    /**
     * Acts only in live mode: hides the mic indicator and unchecks volume, leaving the mic
     * button's checked state alone and not notifying the delegate.
     */
    public void resetButtons() {
        if (!mIsPlaybackMode) {
            setMicIndicatorVisible(false);
            if (mButtonVolume.isChecked())
                mButtonVolume.setChecked(false);
        }
    }

    public void setLabel(String label) {
        // Kept in a field so getLabel still returns it when the label view is absent.
        mLabelStr = label;
        if (mLabel != null)
            mLabel.setText(mLabelStr);
    }

    /**
     * Applies the base mode first, then picks the view set: event playback shows the SurfaceView
     * and hides the transport controls, while other playback and live mode show the TouchedView
     * with all controls.
     */
    public void setPlaybackModeEnabled(boolean enabled, boolean isEvent) {
        setPlaybackModeEnabled(enabled); // Set playback first
        if (enabled) {
            if (isEvent) {
                mSurfaceView.setVisibility(View.VISIBLE);
                mTouchView.setVisibility(View.INVISIBLE);
                mPlayButton.setVisibility(View.GONE);
                mButtonFastFwd.setVisibility(View.GONE);
                mButtonRewind.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.GONE);
            }
            else {
                mSurfaceView.setVisibility(View.INVISIBLE);
                mTouchView.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.VISIBLE);
                mButtonFastFwd.setVisibility(View.VISIBLE);
                mButtonRewind.setVisibility(View.VISIBLE);
                mSeekBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            mSurfaceView.setVisibility(View.INVISIBLE);
            mTouchView.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
            mButtonFastFwd.setVisibility(View.VISIBLE);
            mButtonRewind.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar to 0 and lets timestamps move it again, for example after the end of a
     * recording stopped updates.
     */
    public void resetSeekBar() {
        mSeekBar.setProgress(0);
        mCanAdvance = true;
    }

    /**
     * Used to enable or disable the live heartbeat text and its
     * pulsing animation.
     *
     * @param enabled true to enable, false otherwise
     */
    public void setHeartbeatTextVisible(boolean enabled) {
        // The flag is set before posting or removing, so a step whose animation is already running
        // will not re-post after disabling.
        mHeartbeatEnabled = enabled;
        mHeartbeatText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled)
            mHandler.post(mHeartbeatTask);
        else
            mHandler.removeCallbacks(mHeartbeatTask);
    }

    /**
     * Entering playback stops the heartbeat, shows seek and playback controls, swaps button art
     * and, if volume or mic were checked, tells the delegate to turn them off without clearing
     * their checked state. Leaving playback restarts the heartbeat, restores icons and unchecks
     * both buttons without notifying the delegate.
     */
    public void setPlaybackModeEnabled(boolean enabled) {
        mIsPlaybackMode = enabled;
        if (mIsPlaybackMode) {
            setHeartbeatTextVisible(false);
            mSeekContainer.setVisibility(View.VISIBLE);
            mPlaybackControlContainer.setVisibility(View.VISIBLE);
            mLabel.setVisibility(View.INVISIBLE);
            mButtonVolume.setBackgroundResource(R.drawable.icon_snapshot);
            mButtonMic.setBackgroundResource(R.drawable.icon_live);

            if (mButtonVolume.isChecked() && mDelegate != null)
                mDelegate.onVolumeClicked(false);

            if (mButtonMic.isChecked() && mDelegate != null)
                mDelegate.onMicrophoneClicked(false);

            mButtonContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            setHeartbeatTextVisible(true);
            mSeekContainer.setVisibility(View.INVISIBLE);
            mPlaybackControlContainer.setVisibility(View.INVISIBLE);
            mLabel.setVisibility(View.VISIBLE);
            mButtonVolume.setBackgroundResource(R.drawable.volume_selector);
            mButtonMic.setBackgroundResource(R.drawable.icon_mic);

            mButtonVolume.setChecked(false);
            mButtonMic.setChecked(false);
            // ARGB value: alpha 0x88, about 53% opaque, over black.
            mButtonContainer.setBackgroundColor(Color.parseColor("#88000000"));
        }
    }

    public boolean isLive() {
        return !mIsPlaybackMode;
    }

    public void setStartTime(String start) {
        mStartTime.setText(start);
    }

    public void setEndTime(String end) {
        mEndTime.setText(end);
    }

    /**
     * The seek bar maximum and the end check in onTimestampReceived share this value, so it must
     * be given in seconds.
     */
    public void setLength(int length) {
        mLength = length;
        mSeekBar.setMax(length);
    }

    public String getLabel() {
        return mLabelStr;
    }

    public void setDelegate(CameraContainerDelegate delegate) {
        mDelegate = delegate;
    }

    private void setMicIndicatorVisible(boolean enabled) {
        if (enabled)
            mButtonMicEnabledIndicator.setVisibility(View.VISIBLE);
        else
            mButtonMicEnabledIndicator.setVisibility(View.INVISIBLE);
    }

    public TouchedView getTouchedView(){
        return mTouchView;
    }

    /**
     * Receives every user action from this view; onBackClicked also gets the current mode so the
     * receiver can tell live from playback.
     */
    public interface CameraContainerDelegate {
        void onPlayClicked(boolean isPlaying);
        void onBackClicked(boolean isPlaybackMode);
        void onVolumeClicked(boolean enabled);
        void onMicrophoneClicked(boolean enabled);
        void onNewProgress(int newProgress);
        void onVideoForward();
        void onVideoBack();
        void onOptionsClicked();
        void onLiveClicked();
        void onSnapClicked();
        void onTimestampReceived(int timestamp);
    }

    /**
     * Each run animates the heartbeat text's alpha by 0.1 over 250 ms. When the animation ends,
     * startAlpha and direction are updated and the task posts itself again while enabled, fading
     * the text between about 1.0 and 0.3.
     */
    private class HeartbeatTask implements Runnable, Animation.AnimationListener {

        float startAlpha = 1.0f;
        boolean increasing = false;

        @Override
        public void run() {
            // Each step runs from startAlpha to 0.1 above or below it, depending on the current
            // direction.
            AlphaAnimation anim = new AlphaAnimation(startAlpha, increasing ? startAlpha + 0.1f : startAlpha - 0.1f);
            anim.setDuration(250);
            anim.setAnimationListener(this);
            mHeartbeatText.startAnimation(anim);
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The direction is chosen from the level the finished step started at, so the step
            // that starts at a bound still goes 0.1 beyond it; e.g. a step from about 0.3 to 0.2
            // is followed by one starting at about 0.4.
            if (startAlpha >= 1.0f)
                increasing = false;
            if (startAlpha <= 0.3f)
                increasing = true;
            if (increasing)
                startAlpha += 0.1f;
            else
                startAlpha -= 0.1f;
            // This flag is what stops the loop, since removeCallbacks cannot reach a step whose
            // animation is already running.
            if (mHeartbeatEnabled)
                mHandler.post(HeartbeatTask.this);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
