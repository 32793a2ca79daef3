/*
 * Builds one of four camera settings pages (about, date and time, image, reboot), chosen by the
 * layout resource id that newInstance stores before the view is created. Each page reads its
 * starting values from the first camera object in the manager and binds its widgets to listeners.
 * User edits do not go to the camera at once: each one cancels and reposts a delayed task on a
 * Handler, so only the state after the last edit is sent. The date page fills from a cached
 * response when there is one; otherwise it registers a listener, asks the camera, and fills the
 * pickers when the reply is posted back. A shared Calendar carries the camera's time into the
 * pickers, takes the user's edits, and is read when the new time is sent.
 */
package android.securenet.com.snvideo.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import info.hoang8f.android.segmented.SegmentedGroup;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.samplesep2p_appsdk.CamObj;
import com.p2p.MSG_GET_CAMERA_PARAM_RESP;
import com.p2p.MSG_GET_DATETIME_RESP;
import com.fenbedor.cove6production.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class VideoSettingsChildFragment extends Fragment {
    public static final String TAG = VideoSettingsChildFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before a send. Every edit removes the pending task and reposts it, so
     * three edits 300 ms apart cause one send 1000 ms after the third.
     */
    private static final int SEND_UPDATE_DELAY = 1000;

    // init objects
    private P2PCameraManager mCameraManager;
    /**
     * Layout resource to inflate, and the switch key in onCreateView. It must be set before the
     * view is created, which newInstance does.
     */
    private int mResId;

    // image settings
    private SegmentedGroup mImageSegmentGroup;
    private SegmentedGroup mIRSegmentGroup;
    private SeekBar mBrightnessSeekbar;
    private SeekBar mContrastSeekbar;
    private SeekBar mSaturationSeekbar;

    // try to rate limit the editing of values while the seekbars or others are being
    // changed quite quickly
    private Handler mHandler;
    
    /**
     * One reusable runnable whose resp field is overwritten by each date reply before it is
     * posted.
     */
    private CameraDateUiTask mCameraDateTask;
    
    /**
     * The same task objects are used on every post so removeCallbacks can find and cancel the
     * pending one.
     */
    private DateUpdateDelayTask mDateUpdateTask;
    private ImageUpdateDelayTask mImageUpdateTask;

    // the date and time picker
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private boolean mIsFirstDateTimeChange = true;
    /**
     * Set for the length of one sendDateTimeToCamera call so that call does not start again while
     * it is running.
     */
    private boolean mIsSendingDateTime = false;
    /**
     * Shared calendar: initFromCameraDate fills it from the camera, the picker listeners change
     * single fields, and sendDateTimeToCamera reads its instant.
     */
    private Calendar mCalendarHolder;

    // about child
    private TextView mCameraDid;
    private TextView mCameraFirmware;
    private TextView mCameraRes;

    /**
     * Factory that sets the page layout and the camera manager; both must be present before
     * onCreateView runs.
     */
    public static VideoSettingsChildFragment newInstance(int resId, P2PCameraManager man) {
        VideoSettingsChildFragment frag = new VideoSettingsChildFragment();
        frag.setResId(resId);
        frag.setP2PCameraManager(man);
        return frag;
    }

    public VideoSettingsChildFragment() {
    	mCalendarHolder = Calendar.getInstance();
    	// A Handler built here posts to the looper of the thread that constructs the fragment,
    	// which is where the delayed sends and the date refill run.
    	mHandler = new Handler();
    	mCameraDateTask = new CameraDateUiTask();
    	mDateUpdateTask = new DateUpdateDelayTask();
    	mImageUpdateTask = new ImageUpdateDelayTask();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        // Each case finds that page's views first and then calls its init method, which needs
        // them. A layout id outside the four cases is inflated with nothing bound.
        View v = inflater.inflate(mResId, container, false);
        switch (mResId) {
            case R.layout.video_settings_about_child:
                mCameraDid = v.findViewById(R.id.video_settings_camera_did);
                mCameraFirmware = v.findViewById(R.id.video_settings_camera_firmware);
                mCameraRes = v.findViewById(R.id.video_settings_camera_res);
                initAboutChild();
                break;
            case R.layout.video_settings_date_time_child:
                mDatePicker = v.findViewById(R.id.video_settings_date_picker);
                mTimePicker = v.findViewById(R.id.video_settings_time_picker);
                initDateTimeChild();
                break;
            case R.layout.video_settings_reboot_child:
                v.findViewById(R.id.video_settings_reboot_button).setOnClickListener(mOnClickListener);
                initRebootChild();
                break;
            case R.layout.video_settings_settings_child2:
                mBrightnessSeekbar = v.findViewById(R.id.video_settings_brightness_seekbar);
                mContrastSeekbar = v.findViewById(R.id.video_settings_contrast_seekbar);
                mSaturationSeekbar = v.findViewById(R.id.video_settings_saturation_seekbar);
                mImageSegmentGroup = v.findViewById(R.id.video_settings_segmented_group);
                mIRSegmentGroup = v.findViewById(R.id.video_settings_ir_segmented_group);
                initSettingsChild();
                break;
        }
        return v;
    }

    /**
     * Pickers are recolored first. A cached date reply fills them at once; without one, the
     * listener is registered before the request so the reply is not lost.
     */
    private void initDateTimeChild() {
        setPickerTextColor();
        MSG_GET_DATETIME_RESP resp = mCameraManager.mCamObjs[0].getDateTimeResponse();
        if (resp == null) {
            mCameraManager.mCamObjs[0].addDateTimeListener(mCameraDateListener);
            mCameraManager.mCamObjs[0].getDateTime();
        } else {
            initFromCameraDate(resp);
        }
    }

    private void initFromCameraDate(@NonNull MSG_GET_DATETIME_RESP resp) {
        // The camera gives seconds, the calendar takes milliseconds. The zone offset is in seconds
        // and is cut to whole hours: 7200 gives "GMT+2", -18000 gives "GMT-5", and 19800 gives
        // "GMT+5", dropping the half hour.
        long epoch = resp.getnSecToNow() * 1000L;
        int tzVal = resp.getnSecTimeZone() / 3600;
        // custom time zone ids need an explicit sign, e.g. "GMT+2"
        String tzId = String.format(Locale.getDefault(), "GMT%+d", tzVal);
        TimeZone timeZone = TimeZone.getTimeZone(tzId);
        mCalendarHolder.setTimeInMillis(epoch);
        mCalendarHolder.setTimeZone(timeZone);
        // The fields are read after setTimeZone, so they show the camera's wall-clock time in the
        // camera's offset and not the device's.
        int y = mCalendarHolder.get(Calendar.YEAR);
        int m = mCalendarHolder.get(Calendar.MONTH);
        int d = mCalendarHolder.get(Calendar.DAY_OF_MONTH);
        mDatePicker.init(y, m, d, mDateChangedListener);
        // On this call the hour and minute are set before the time listener is attached.
        mTimePicker.setCurrentHour(mCalendarHolder.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(mCalendarHolder.get(Calendar.MINUTE));
        mTimePicker.setOnTimeChangedListener(mTimeChangedListener);
    }

    /**
     * Values come from the parameter reply already cached in the camera object. The three seekbars
     * run from 0 to 255.
     */
    private void initSettingsChild() {
        MSG_GET_CAMERA_PARAM_RESP resp = mCameraManager.mCamObjs[0].getParamResponse();
        int brightness = resp.getnBright();
        int contrast = resp.getnContrast();
        int saturation = resp.getnSaturation();
        int flip = resp.getnFlip();
        // Only the first entry of the IR array is used.
        int ir = resp.getnIRLed()[0];

        mBrightnessSeekbar.setMax(255);
        mContrastSeekbar.setMax(255);
        mSaturationSeekbar.setMax(255);

        // Attaching before setProgress does not cause a send, because the seekbar listener acts
        // only when a touch drag ends.
        mBrightnessSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mContrastSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mSaturationSeekbar.setOnSeekBarChangeListener(mSeekBarListener);

        mBrightnessSeekbar.setProgress(brightness);
        mContrastSeekbar.setProgress(contrast);
        mSaturationSeekbar.setProgress(saturation);
        mBrightnessSeekbar.refreshDrawableState();
        mContrastSeekbar.refreshDrawableState();
        mSaturationSeekbar.refreshDrawableState();

        ((RadioButton)mImageSegmentGroup.getChildAt(flip)).setChecked(true);
        ((RadioButton)mIRSegmentGroup.getChildAt(ir)).setChecked(true);

        // The radio listeners are attached after the initial check, so showing the camera's values
        // does not schedule a send.
        mIRSegmentGroup.setOnCheckedChangeListener(mCheckedListener);
        mImageSegmentGroup.setOnCheckedChangeListener(mCheckedListener);
    }

    private void initAboutChild() {
        MSG_GET_CAMERA_PARAM_RESP resp = mCameraManager.mCamObjs[0].getParamResponse();
        String did = mCameraManager.mCamObjs[0].getDid();
        String firmware = mCameraManager.mCamObjs[0].getP2pAppVer();
        String res = resp.getResolution();
        mCameraDid.setText(getString(R.string.camera_did, did));
        mCameraFirmware.setText(getString(R.string.camera_firmware, firmware));
        mCameraRes.setText(getString(R.string.camera_res, res));
    }

    /**
     * Runs on the Handler's thread and fills the pickers from the most recently stored reply. A
     * null reply is ignored.
     */
    private class CameraDateUiTask implements Runnable {
        MSG_GET_DATETIME_RESP resp;

        @Override
        public void run() {
            if (resp != null) {
                initFromCameraDate(resp);
            }
        }
    }

    private void initRebootChild() {

    }

    /**
     * Turns the checked image button into the camera's flip code: flip is 1, mirror is 2,
     * flip-and-mirror is 3. Any other button, or none checked, gives 0.
     */
    private int getFlipValue() {
        int retValue = 0;
        switch (mImageSegmentGroup.getCheckedRadioButtonId()) {
            case R.id.video_settings_radio_flip:
                retValue = 1;
                break;
            case R.id.video_settings_radio_mirror:
                retValue = 2;
                break;
            case R.id.video_settings_radio_fandm:
                retValue = 3;
                break;
        }
        return retValue;
    }

    /**
     * Off gives 0 and on gives 1. Any other checked button, or none, gives 2. The byte is widened
     * back to int when sendImageSettingsToCamera stores it.
     */
    private byte getIRValue() {
        int retValue = 2;
        switch (mIRSegmentGroup.getCheckedRadioButtonId()) {
            case R.id.video_settings_ir_radio_off:
                retValue = 0;
                break;
            case R.id.video_settings_ir_radio_on:
                retValue = 1;
                break;
        }
        return (byte) retValue;
    }

    /**
     * Does not touch views. It hands the reply to the shared task and posts it, so the pickers are
     * changed on the Handler's thread.
     */
    private CamObj.OnGetDateTimeReceivedListener mCameraDateListener = new CamObj
            .OnGetDateTimeReceivedListener() {

        @Override
        public void onGetDateTimeReceived(MSG_GET_DATETIME_RESP response) {
            mCameraDateTask.resp = response;
            mHandler.post(mCameraDateTask);
        }
    };

    /**
     * Shared by both segmented groups. A change in either one restarts the one-second wait for the
     * image send.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mHandler.removeCallbacks(mImageUpdateTask);
                    mHandler.postDelayed(mImageUpdateTask, SEND_UPDATE_DELAY);
                }
            };

    /**
     * Sends the reboot request as soon as the button is clicked, with no delay and no confirmation
     * in this code.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.video_settings_reboot_button:
                    mCameraManager.rebootCamera();
                    break;
            }
        }
    };

    /**
     * Only the end of a touch drag schedules a send. Progress that changes during a drag, or by
     * any other means, sends nothing by itself.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mHandler.removeCallbacks(mImageUpdateTask);
                    mHandler.postDelayed(mImageUpdateTask, SEND_UPDATE_DELAY);
                }
            };

    /**
     * Changes only the year, month and day in the shared calendar. The hour and minute already
     * there are kept for the send.
     */
    private DatePicker.OnDateChangedListener mDateChangedListener =
            new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // flag data while settings up initial values
                    if (mIsFirstDateTimeChange) {
                        mIsFirstDateTimeChange = false;
                    }
                    mCalendarHolder.set(year, monthOfYear, dayOfMonth);
                    mHandler.removeCallbacks(mDateUpdateTask);
                    mHandler.postDelayed(mDateUpdateTask, SEND_UPDATE_DELAY);
                }
            };

    /**
     * Changes only the hour and minute. The date fields already in the shared calendar are kept.
     */
    private TimePicker.OnTimeChangedListener mTimeChangedListener =
            new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // flag data while settings up initial values
                    if (mIsFirstDateTimeChange) {
                        mIsFirstDateTimeChange = false;
                    }
                    mCalendarHolder.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCalendarHolder.set(Calendar.MINUTE, minute);
                    mHandler.removeCallbacks(mDateUpdateTask);
                    mHandler.postDelayed(mDateUpdateTask, SEND_UPDATE_DELAY);
                }
            };

    /**
     * Delayed runnable for image edits. Cancelling it by identity is what limits the rate of
     * sends.
     */
    private class ImageUpdateDelayTask implements Runnable {
        @Override
        public void run() {
            sendImageSettingsToCamera();
        }
    }

    /**
     * Delayed runnable for date and time edits. It sends the shared calendar as it stands when the
     * delay ends.
     */
    private class DateUpdateDelayTask implements Runnable {
        @Override
        public void run() {
            sendDateTimeToCamera();
        }
    }

    /* *********************************************************************************************
    *
    * Getters/Setters
    *
    ***********************************************************************************************/

    public void setP2PCameraManager(P2PCameraManager man) {
        this.mCameraManager = man;
    }

    public void setResId(int resId) {
        this.mResId = resId;
    }

    /**
     * Reads all five controls at send time, so one send carries every edit made during the delay,
     * whichever control it came from.
     */
    private void sendImageSettingsToCamera() {
        int brightness = mBrightnessSeekbar.getProgress();
        int contrast = mContrastSeekbar.getProgress();
        int saturation = mSaturationSeekbar.getProgress();
        int flip = getFlipValue();
        int ir = getIRValue();
        mCameraManager.sendParams(brightness, contrast, saturation, flip, ir);
    }

    /**
     * The calendar's milliseconds are divided by 1000 and cut to an int of seconds. The zone index
     * comes from the device's current offset, not from the camera's reply.
     */
    private void sendDateTimeToCamera() {
        if (!mIsSendingDateTime) {
            mIsSendingDateTime = true;
            int timeZoneIndex = getTimeZoneIndex();
            long seconds = mCalendarHolder.getTimeInMillis() / 1000;
            // The host name and the two numeric arguments are passed to the camera object as
            // written.
            int result = mCameraManager.mCamObjs[0].setDateTime((int) seconds, -1, 1, "time.nist.gov", timeZoneIndex);
            // A result of 0 asks the camera for its date again. If the listener was registered in
            // initDateTimeChild, the reply refills the pickers.
            if (result == 0) {
                mCameraManager.mCamObjs[0].getDateTime();
            }
            mIsSendingDateTime = false;
        }
    }

    /**
     * Looks up the platform's internal ids for the picker columns by name in the system resources,
     * then finds those NumberPickers inside the spinner-style widgets.
     */
    private void setPickerTextColor() {
        Resources system = Resources.getSystem();
        int hourId = system.getIdentifier("hour", "id", "android");
        int minuteId = system.getIdentifier("minute", "id", "android");
        int ampm = system.getIdentifier("amPm", "id", "android");
        NumberPicker hourP = mTimePicker.findViewById(hourId);
        NumberPicker minuteP = mTimePicker.findViewById(minuteId);
        NumberPicker ampmP = mTimePicker.findViewById(ampm);
        setNumberPickerTextColor(hourP);
        setNumberPickerTextColor(minuteP);
        setNumberPickerTextColor(ampmP);

        int monthId = system.getIdentifier("month", "id", "android");
        int dayId = system.getIdentifier("day", "id", "android");
        int yearId = system.getIdentifier("year", "id", "android");
        NumberPicker monthP = mDatePicker.findViewById(monthId);
        NumberPicker dayP = mDatePicker.findViewById(dayId);
        NumberPicker yearP = mDatePicker.findViewById(yearId);
        setNumberPickerTextColor(monthP);
        setNumberPickerTextColor(dayP);
        setNumberPickerTextColor(yearP);
    }

    /**
     * For each child, the wheel paint is recolored by reflection and the child is cast to EditText
     * and recolored. The three caught exceptions are logged and the loop goes on to the next
     * child.
     */
    private void setNumberPickerTextColor(NumberPicker picker) {
        final int count = picker.getChildCount();
        // The color is resolved through this fragment's context, so the fragment must be attached
        // when this runs.
        final int color = ContextCompat.getColor(getContext(), R.color.color_white);

        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            try {
                // the selector wheel paint is private, so recolor it via reflection
                Field wheelpaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaintField.setAccessible(true);
                ((Paint) wheelpaintField.get(picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                picker.invalidate();
            } catch (NoSuchFieldException e) {
                Log.w("setNumberPTextColor", e);
            } catch (IllegalAccessException e) {
                Log.w("setNumberPTextColor", e);
            } catch (IllegalArgumentException e) {
                Log.w("setNumberPTextColor", e);
            }
        }
    }

    /**
     * Turns the device's current UTC offset, formatted as "+hh:mm" (Android writes "Z" for UTC
     * itself), into the camera's zone index. An offset not listed returns -1.
     */
    private int getTimeZoneIndex()
    {
        String zone_gmt = "";
        int zone_num = -1;
        // The pattern "ZZZZZ" formats the offset of the present moment in the device's default
        // zone, so daylight saving time matters. A zone at -05:00 in winter gives index 15, and at
        // -04:00 in summer gives 18.
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        sdf.setTimeZone(c.getTimeZone());
        zone_gmt = sdf.format(c.getTime());
        // Each test compares the whole string on its own. The formatted offset is a single string,
        // so at most one test matches. A half-hour offset not listed here, such as "+05:45",
        // leaves -1.
        if (zone_gmt.equals("-11:00")) zone_num = 2;
        if (zone_gmt.equals("-10:00")) zone_num = 3;
        if (zone_gmt.equals("-09:00")) zone_num = 4;
        if (zone_gmt.equals("-08:00")) zone_num = 5;
        if (zone_gmt.equals("-07:00")) zone_num = 6;
        if (zone_gmt.equals("-06:00")) zone_num = 11;
        if (zone_gmt.equals("-05:00")) zone_num = 15;
        if (zone_gmt.equals("-04:00")) zone_num = 18;
        if (zone_gmt.equals("-03:30")) zone_num = 19;
        if (zone_gmt.equals("-03:00")) zone_num = 20;
        if (zone_gmt.equals("-02:00")) zone_num = 24;
        if (zone_gmt.equals("-01:00")) zone_num = 26;
        if (zone_gmt.equals("Z"))      zone_num = 28;
        if (zone_gmt.equals("+01:00")) zone_num = 32;
        if (zone_gmt.equals("+02:00")) zone_num = 35;
        if (zone_gmt.equals("+03:00")) zone_num = 43;
        if (zone_gmt.equals("+03:30")) zone_num = 0;
        if (zone_gmt.equals("+04:00")) zone_num = 48;
        if (zone_gmt.equals("+04:30")) zone_num = 50;
        if (zone_gmt.equals("+05:00")) zone_num = 52;
        if (zone_gmt.equals("+05:30")) zone_num = 53;
        if (zone_gmt.equals("+06:00")) zone_num = 55;
        if (zone_gmt.equals("+07:00")) zone_num = 59;
        if (zone_gmt.equals("+08:00")) zone_num = 61;
        if (zone_gmt.equals("+09:00")) zone_num = 66;
        if (zone_gmt.equals("+09:30")) zone_num = 69;
        if (zone_gmt.equals("+10:00")) zone_num = 72;
        if (zone_gmt.equals("+11:00")) zone_num = 75;
        if (zone_gmt.equals("+12:00")) zone_num = 76;
        return zone_num;
    }
}
