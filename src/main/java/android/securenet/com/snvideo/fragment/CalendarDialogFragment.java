/*
 * A dialog without a title for picking a date and a time. It shows a single-day calendar, where
 * days that have recordings get a dot, and a seek bar whose progress maps to a time of day.
 * onCreateView marks each recording's date and preselects today. onProgressChanged keeps the hour
 * and minute fields current and shows a 12-hour label. The Done button reads the selected day and
 * the 24-hour time, passes them to the OnDateChosenListener and then dismisses; Clear only
 * dismisses.
 */
package android.securenet.com.snvideo.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.securenet.com.snvideo.data.EventRemoteRecording;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MarkableCalendarView;
import com.fenbedor.cove6production.R;

import java.util.List;
import java.util.Locale;

public class CalendarDialogFragment extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{

    /**
     * 86400 seconds, the span that the seek bar's progress is scaled across.
     */
    private static final int SECONDS_IN_DAY = 60 * 60 * 24;

    public static final String TAG = CalendarDialogFragment.class.getSimpleName();

    // Stores data needed for determining which days will just show a marked / dot color under them
    private List<EventRemoteRecording>  mEventRecordings;

    /**
     * mHour holds the 12-hour value shown in the label, and mHour24 the unconverted hour passed to
     * the listener. All three stay 0 until the seek bar reports progress.
     */
    private int                         mHour = 0;
    private int                         mHour24 = 0;
    private int                         mMinute = 0;

    private MarkableCalendarView        mCalendarView;
    private TextView                    mTextViewTime;
    private SeekBar                     mSeekBarTime;
    private OnDateChosenListener        mOnDateChosenListener;

    public static CalendarDialogFragment newInstance(OnDateChosenListener onDateChosenListener)
    {
        CalendarDialogFragment f = new CalendarDialogFragment();
        f.setOnDateChosenListener(onDateChosenListener);
        return f;
    }

    /**
     * The list is kept by reference and read once, in onCreateView, to place the markers.
     */
    public static CalendarDialogFragment newInstance(OnDateChosenListener onDateChosenListener, List<EventRemoteRecording> eventRecordList)
    {
        CalendarDialogFragment f = new CalendarDialogFragment();
        f.setEventRecordings(eventRecordList);
        f.setOnDateChosenListener(onDateChosenListener);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.calendar_fragment_layout, container, false);
        mSeekBarTime = v.findViewById(R.id.calendar_time_seekbar);
        mTextViewTime = v.findViewById(R.id.calendar_time_text);
        mCalendarView = v.findViewById(R.id.calendar_calendar_view);
        v.findViewById(R.id.calendar_button_clear).setOnClickListener(this);
        v.findViewById(R.id.calendar_button_done).setOnClickListener(this);
        mSeekBarTime.setOnSeekBarChangeListener(this);
        mCalendarView.setSelectionMode(MarkableCalendarView.SELECTION_MODE_SINGLE_DAY);

        mCalendarView.setSelectionColor(getResources().getColor(R.color.cam_overview_center_color));
        mCalendarView.setMarkedcolor(getResources().getColor(R.color.cam_overview_center_color));

        // Today starts selected; onClick falls back to getCurrentDate only if no day is selected.
        mCalendarView.setSelectedDate(CalendarDay.today());
        if(mEventRecordings != null) {
            int size = mEventRecordings.size();
            for(int i = 0; i < size; ++i) {
                // Several recordings on one day all mark that same day.
                mCalendarView.setDateMarked(mEventRecordings.get(i).mDate, true);
            }
        }

        mCalendarView.getTitle().setTextColor(Color.BLACK);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // This has to happen before the dialog's content is set, which DialogFragment does after
        // onCreateView, so this hook is where it goes.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            case R.id.calendar_button_clear:
            {
                dismiss();
                break;
            }
            case R.id.calendar_button_done:
            {
                if(mOnDateChosenListener != null) {
                    CalendarDay calDay = mCalendarView.getSelectedDate();
                    if(calDay == null) {
                        calDay = mCalendarView.getCurrentDate();
                    }
                    int year = calDay.getYear();
                    int month = calDay.getMonth();
                    int day = calDay.getDay();

                    // mHour is 0 only before the seek bar first reports progress, because
                    // onProgressChanged turns hour 0 into 12. So the end-of-day default applies
                    // only when the time was never moved.
                    if(mHour == 0 && mMinute == 0) {
                        // No time picked: use the end of the chosen day
                        mHour24 = 23;
                        mMinute = 59;
                    }

                    mOnDateChosenListener.onDateChosen(year, month, day, mHour24, mMinute);
                }
                dismiss();
                break;
            }



        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        String suffix;
        // Trace for progress 75: 0.75 of 86400 is 64800 seconds, which is 1080 minutes, hour 18
        // and minute 0. mHour24 becomes 18 and the label reads 6:00 PM. Progress 25 gives 6:00 AM.
        float percProgress = progress / 100f;
        int secondsSelected = (int) (SECONDS_IN_DAY * percProgress);

        int totalMinutes = secondsSelected / 60;

        mHour = totalMinutes / 60;

        // Since totalMinutes is at least mHour * 60, this equals totalMinutes % 60, the minutes
        // past the hour.
        mMinute = Math.abs(mHour * 60 - totalMinutes);

        if(mHour >= 12) {
            suffix = "PM";
        }
        else {
            suffix = "AM";
        }

        // Progress 100 gives 1440 minutes and hour 24, which the rule above would label PM.
        // Forcing AM makes the label read 12:00 AM.
        if(progress == 100) {
            suffix = "AM";
        }

        // Captured before the 12-hour conversion below, so the listener gets the full hour.
        mHour24 = mHour;

        // Hour 0 shows as 12, and hours above 12 drop by 12, which gives the 12-hour label.
        if(mHour == 0) {
            mHour = 12;
        }
        else if(mHour > 12) {
            mHour -= 12;
        }

        mTextViewTime.setText(String.format(Locale.getDefault(), "%d:%02d %s", mHour, mMinute, suffix));


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }


    private void setEventRecordings(List<EventRemoteRecording> eventRecordings) {
         mEventRecordings = eventRecordings;
    }


    public void setOnDateChosenListener(OnDateChosenListener listener)
    {
        mOnDateChosenListener = listener;
    }

    public static interface OnDateChosenListener
    {
        void onDateChosen(int year, int month, int day, int hourOfDay, int minuteOfDay);
    }
}
