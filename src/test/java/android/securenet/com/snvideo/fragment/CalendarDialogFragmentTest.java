/*
 * Drives CalendarDialogFragment inside a Robolectric activity. open shows a fresh dialog and runs
 * the main looper so that its view exists. slide moves the time seek bar and reads back the label,
 * and done presses Done and returns what the callback recorded.
 */
package android.securenet.com.snvideo.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbedor.cove6production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarDialogFragmentTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    String chosen;
    CalendarDialogFragment dialog;

    void open() {
        // The callback joins hour and minute as plain ints, so a minute of zero prints as "0", not
        // "00".
        dialog = CalendarDialogFragment.newInstance((y, m, d, h, min) -> chosen = h + ":" + min);
        dialog.show(activity.getFragmentManager(), CalendarDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String slide(int progress) {
        ((SeekBar) dialog.getView().findViewById(R.id.calendar_time_seekbar)).setProgress(progress);
        return ((TextView) dialog.getView().findViewById(R.id.calendar_time_text)).getText().toString();
    }

    String done() {
        dialog.getView().findViewById(R.id.calendar_button_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return chosen;
    }

    // The seek bar gives hours and minutes with a 12-hour AM/PM label; no time chosen is
    // 23:59, while a time moved back to midnight stays 0:00.
    @Test
    public void seekBarChoosesTimeOfDay() {
        open();
        assertEquals("23:59", done());
        open();
        // The expected labels fit progress times 14.4 minutes: 13 gives 187 minutes, which is 3:07
        // AM, and 99 gives 1425 minutes, which is 11:45 PM.
        assertEquals("3:07 AM", slide(13));
        assertEquals("11:45 PM", slide(99));
        assertEquals("12:00 PM", slide(50));
        assertEquals("12:0", done());
        open();
        assertEquals("12:14 AM", slide(1));
        assertEquals("12:00 AM", slide(0));
        assertEquals("0:0", done());
    }
}
