/*
 * Exercises CameraOverviewFragment end to end through a CordovaHost. open starts a camera with the
 * NorviBex cameraOn action and runs the host. It then pulls out the fragment by tag, and its
 * camera manager, first camera object and landscape container by reflection. Helpers read the
 * fragment's views, the constant tab's list and file names, and whether the feed moves. rotate
 * changes the configuration only after checking that the app requested that orientation. Each test
 * opens a camera first, because the view helpers need the fields that open fills.
 */
package android.securenet.com.snvideo.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.securenet.com.snvideo.data.ConstantRemoteRecording;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.securenet.com.snvideo.view.CameraContainerLand;
import android.securenet.com.snvideo.view.CheckableButton;
import android.securenet.com.snvideo.view.ConstantTabRecyclerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.samplesep2p_appsdk.CamObj;
import com.fenbedor.cove6production.CordovaHost;
import com.fenbedor.cove6production.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MarkableCalendarView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CameraOverviewFragmentTest {
    CordovaHost host;
    CameraOverviewFragment frag;
    P2PCameraManager mgr;
    CamObj cam;
    CameraContainerLand land;

    void open(String did, String pwd) throws Exception {
        // The host is made once per test. A second open reuses it and refreshes every field below
        // from the fragment found anew.
        if (host == null) host = new CordovaHost();
        // The JSON array carries the DID and password passed to open, with "admin" between them.
        // The other values are the same in every test.
        host.exec("NorviBex", "cameraOn", "[\"" + did + "\",\"admin\",\"" + pwd + "\",\"Front\",\"101\",\"7\",\"s\",\"https://127.0.0.1:9\"]");
        host.run(1.5);
        frag = (CameraOverviewFragment) host.activity.getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG);
        mgr = (P2PCameraManager) field(frag, "mCameraManager");
        cam = mgr.mCamObjs[0];
        land = (CameraContainerLand) field(frag, "mCamContainer");
    }

    /**
     * getDeclaredField sees only fields declared in the object's own class, not inherited ones.
     * Renaming a field read here breaks these tests with NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    <T extends View> T view(int id) {
        return frag.getView().findViewById(id);
    }

    View tab(int id) {
        // Returns the view from the first ConstantCameraTabFragment among the child fragments, or
        // null when there is none.
        for (Fragment f : frag.getChildFragmentManager().getFragments())
            if (f instanceof ConstantCameraTabFragment) return f.getView().findViewById(id);
        return null;
    }

    RecyclerView list() {
        return (RecyclerView) tab(R.id.camera_tab_recycler_view);
    }

    String rows() {
        List<String> names = new ArrayList<>();
        // Only file names are kept, so the expected strings don't depend on where the recordings
        // are stored.
        for (ConstantRemoteRecording r : ((ConstantTabRecyclerAdapter) list().getAdapter()).getData())
            names.add(new File(r.getFilePath()).getName());
        return names.toString();
    }

    // The phone turns as the app asks (the activity handles the change itself).
    void rotate(int requested, String qualifiers) {
        // Checking the requested orientation first makes each rotation also test the app's own
        // request.
        assertEquals(requested, host.activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers(qualifiers);
        host.controller.configurationChange();
    }

    int day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Returns an int such as 20210304 for March 4, 2021, taken in the default time zone. An
        // offset of -1 gives yesterday.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()));
    }

    boolean feedMoves() throws Exception {
        ImageView feed = view(R.id.cam_overview_camera_feed);
        Object frame = feed.getDrawable();
        host.run(0.6);
        // Compares by identity, so the result is true only if a different drawable object was set
        // on the feed during the run.
        return frame != feed.getDrawable();
    }

    // A wrong password leaves the progress and no feed; the right one shows the live feed.
    @Test
    public void liveViewShowsFeedOnlyWhenConnected() throws Exception {
        open("SNP-123456-ABCDE", "wrong");
        assertEquals(View.VISIBLE, view(R.id.cam_overview_progress).getVisibility());
        assertFalse(feedMoves());
        assertFalse(cam.isStartVideo());
        // Uses the same DID with the right password. open reuses the host and fetches the fragment
        // and camera again.
        open("SNP-123456-ABCDE", "123456");
        assertEquals(View.INVISIBLE, view(R.id.cam_overview_progress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cam_overview_camera_feed).getVisibility());
        assertTrue(feedMoves());
        assertNotNull(cam.getParamResponse());
        assertNotNull(cam.getDateTimeResponse());
    }

    // The date line shows the camera's clock and ticks each second.
    @Test
    public void dateLineShowsCameraClockTicking() throws Exception {
        open("SNP-123456-ABCDE", "123456");
        Calendar c = Calendar.getInstance();
        c.set(2021, Calendar.MARCH, 4, 5, 6, 7);
        // Drops the milliseconds, since setDateTime is given whole seconds.
        long set = c.getTimeInMillis() / 1000 * 1000;
        cam.setDateTime((int) (set / 1000), 0, 0, "", -1);
        cam.getDateTime();
        host.run(0.3);
        SimpleDateFormat f = new SimpleDateFormat("EEEE, MMMM d, y, h:mm:ss a", Locale.getDefault());
        TextView date = view(R.id.cam_overview_date);
        long shown = f.parse(date.getText().toString()).getTime();
        // The parsed label must lie between the set time and three seconds after it. The format
        // has no time zone, so both sides use the default zone.
        assertTrue(date.getText() + "", shown >= set && shown <= set + 3000);
        for (int step = 0; step < 50; step++) { // one clock only: each moment shows the camera's time
            host.run(0.02);
            long t = f.parse(date.getText().toString()).getTime();
            // Fifty steps of 0.02 add up to 1.0 in the run's units. Each read may only be the
            // first value or one second later, never a step back or two ahead.
            assertTrue(date.getText() + "", t == shown || t == shown + 1000);
        }
        // After the loop the label must have moved exactly one second.
        assertEquals(shown + 1000, f.parse(date.getText().toString()).getTime());
    }

    // The constant tab lists today's recordings by start time, each once.
    @Test
    public void constantTabListsTodaysRecordings() throws Exception {
        open("SNP-123456-ABCDE", "123456");
        // The rows must be A0001 to A0003 in start-time order, so a duplicate or an entry out of
        // order changes this string.
        assertEquals("[A0001.h264, A0002.h264, A0003.h264]", rows());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.INVISIBLE, tab(R.id.camera_tab_no_item_text).getVisibility());
        TextView first = list().getChildAt(0).findViewById(R.id.camera_tab_list_item_title);
        assertTrue(first.getText().toString().contains("12:05:00 AM"));
        // a row tapped after the list changed, before it lays out again, plays nothing
        for (Fragment f : frag.getChildFragmentManager().getFragments())
            if (f instanceof ConstantCameraTabFragment)
                ((ConstantCameraTabFragment) f).update(null, ConstantCameraTabFragment.OBSERVER_VALUE_LIST_ITEMS);
        list().getChildAt(0).performClick();
        // The view still being live means the click started no playback.
        assertTrue(land.isLive());
    }

    // P2PCameraManager case 425 - more pages to come shows nothing yet, the last page shows
    // the list, an empty day shows "no items".
    @Test
    public void recordingPagesEndMessages() throws Exception {
        open("SNP-123456-ABCDE", "123456");
        // Clears the manager's list first, so the rows below come only from the fetches that
        // follow.
        mgr.clearConstantRecordingList();
        cam.getRemote_rec_file_by_yyyymmdd(day(-1), 3, 1, 1);
        host.run(0.5);
        assertEquals("[A0001.h264, A0002.h264, A0003.h264]", rows());
        cam.getRemote_rec_file_by_yyyymmdd(day(-1), 3, 2, 2);
        host.run(0.5);
        // A second fetch for the same day replaces the rows instead of adding to them, so three A
        // files become two B files.
        assertEquals("[B0001.h264, B0002.h264]", rows());
        cam.getRemote_rec_file_by_yyyymmdd(day(-3), 3, 1, 1000);
        host.run(0.5);
        assertEquals("[]", rows());
        assertEquals(View.VISIBLE, tab(R.id.camera_tab_no_item_text).getVisibility());
        assertEquals(View.INVISIBLE, list().getVisibility());
    }

    void assertLiveAgain() throws Exception {
        // Back in portrait the app must have requested UNSPECIFIED. The container stays INVISIBLE
        // there, while the live video runs, the feed moves and the seek bar is back at 0.
        rotate(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, "+port");
        assertTrue(land.isLive());
        assertEquals(View.INVISIBLE, land.getVisibility());
        assertTrue(cam.isStartVideo());
        assertTrue(feedMoves());
        assertEquals(0, ((SeekBar) land.findViewById(R.id.cam_container_seekbar)).getProgress());
    }

    // A recording plays in the landscape container: times, seek bar, play/pause, seek,
    // snapshot, live and back; its menu's Download and Delete say "Coming soon!".
    @Test
    public void constantRecordingPlaysInContainer() throws Exception {
        open("SNP-123456-ABCDE", "123456");
        View row = list().getChildAt(0);
        // The dots button opens the row's popup, and the shadow's latest menu is that popup. Its
        // click listener is then called directly with item 0 and afterwards item 1.
        row.findViewById(R.id.camera_tab_list_item_dots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Item 1 shows an alert dialog, and the toast appears only after its positive button is
        // pressed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        host.run(0.1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0.1);
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());

        // Playing a recording requests landscape, which rotate checks before it switches.
        row.performClick();
        rotate(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "+land");
        assertEquals(View.VISIBLE, land.getVisibility());
        assertFalse(land.isLive());
        assertEquals("12:05 AM", ((TextView) land.findViewById(R.id.cam_container_start_time)).getText());
        assertEquals("12:06 AM", ((TextView) land.findViewById(R.id.cam_container_end_time)).getText());
        SeekBar seek = land.findViewById(R.id.cam_container_seekbar);
        assertEquals(90, seek.getMax());
        host.run(2.2);
        int p = seek.getProgress();
        assertTrue("" + p, p >= 1);
        CheckableButton play = land.findViewById(R.id.cam_container_play);
        // CheckableButton toggles before its click listener runs. The first click pauses, so the
        // progress must hold through the 1.5 run, and the second click resumes playback.
        play.performClick();
        p = seek.getProgress();
        host.run(1.5);
        assertEquals(p, seek.getProgress());
        play.performClick();
        host.run(1.2);
        assertTrue(seek.getProgress() > p);
        // In playback the first button must leave exactly one picture in the app's external
        // pictures directory and show the ptz_takepic_ok toast.
        File pictures = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        land.findViewById(R.id.cam_container_button_one).performClick();
        host.run(1.2);
        assertEquals(1, pictures.list().length);
        assertEquals(host.activity.getString(R.string.ptz_takepic_ok), ShadowToast.getTextOfLatestToast());
        // The container's tracking callbacks are called by hand around setProgress, as a drag
        // would call them, so the seek to 87 goes through its stop-tracking path.
        land.onStartTrackingTouch(seek);
        seek.setProgress(87);
        land.onStopTrackingTouch(seek);
        host.run(1.2);
        assertTrue("" + seek.getProgress(), seek.getProgress() >= 87);
        // By the end of the recording the seek bar rests at its max and the play button reads
        // checked.
        host.run(3);
        assertEquals(90, seek.getProgress());
        assertTrue(play.isChecked());

        // Button two leaves playback for live. The second round below leaves through the back
        // button instead.
        land.findViewById(R.id.cam_container_button_two).performClick();
        assertLiveAgain();
        row.performClick();
        rotate(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "+land");
        host.run(1.5);
        // Read before leaving: after the 1.5 run the second playback must have moved the seek bar
        // too.
        int again = seek.getProgress();
        land.findViewById(R.id.cam_container_back).performClick();
        assertLiveAgain();
        assertTrue("a later playback moves the seek bar too", again >= 1);
    }

    // The calendar button shows only for "snp" DIDs; Done fetches the chosen day, up to
    // 23:59 when no time is chosen, also in the afternoon (here 18:xx in the phone's zone).
    @Test
    public void calendarFetchesChosenDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Picks the whole-hour offset that puts the phone's clock at 18 o'clock now. At 10:xx UTC,
        // (18 - 10 + 36) % 24 - 12 = 8 gives UTC+8, and at 20:xx UTC it gives UTC-2. Adding 36
        // keeps the value positive before the %, and the result stays within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((18 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12)));
        try {
            calendarFetchesChosenDayHere();
        } finally {
            // Restored in the finally block so that a failure can't leave the changed zone in
            // place for later tests.
            TimeZone.setDefault(zone);
        }
    }

    void calendarFetchesChosenDayHere() throws Exception {
        open("ABC-000001-XYZ", "123456");
        assertEquals(View.GONE, view(R.id.cam_overview_calendar_button).getVisibility());
        open("SNP-123456-ABCDE", "123456");
        view(R.id.cam_overview_calendar_button).performClick();
        host.run(0.2);
        View dialog = host.activity.getFragmentManager().findFragmentByTag(CalendarDialogFragment.TAG).getView();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        ((MarkableCalendarView) dialog.findViewById(R.id.calendar_calendar_view)).setSelectedDate(CalendarDay.from(c));
        dialog.findViewById(R.id.calendar_button_done).performClick();
        host.run(0.5);
        assertEquals("[B0001.h264, B0002.h264]", rows());
        Calendar filter = Calendar.getInstance();
        filter.setTime(mgr.getConstantRecordingTimeFilter());
        // Compares only the day of month and the time. The filter must be the chosen day at 23:59
        // even though the phone's clock reads 18:xx.
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + " 23:59", filter.get(Calendar.DAY_OF_MONTH) + " "
                + filter.get(Calendar.HOUR_OF_DAY) + ":" + filter.get(Calendar.MINUTE));
    }

    // In landscape the volume and mic toggles drive the camera's audio and talk, the mic
    // indicator follows, the heartbeat pulses; an unknown model loses both buttons.
    @Test
    public void landscapeContainerAudioControls() throws Exception {
        open("SNP-123456-ABCDE", "123456");
        // Granted up front so that the mic toggle below can turn talk on.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rotate(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, "+land");
        assertEquals(View.VISIBLE, land.getVisibility());
        View heartbeat = land.findViewById(R.id.cam_container_heartbeat_text);
        Object pulse = heartbeat.getAnimation();
        host.run(0.6);
        // A new animation object after the 0.6 run shows that the pulse was replaced.
        assertNotSame(pulse, heartbeat.getAnimation());

        View volume = land.findViewById(R.id.cam_container_button_one);
        View mic = land.findViewById(R.id.cam_container_button_two);
        View indicator = land.findViewById(R.id.cam_container_mic_enabled_indicator);
        volume.performClick();
        // mAudio and mTalk are private fields of the camera object and are read by reflection.
        assertEquals(true, field(cam, "mAudio"));
        volume.performClick();
        assertEquals(false, field(cam, "mAudio"));
        mic.performClick();
        assertEquals(true, field(cam, "mTalk"));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.performClick();
        assertEquals(false, field(cam, "mTalk"));
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/camera/camera.json"))));
        File other = File.createTempFile("camera", ".json");
        Files.write(other.toPath(), data.put("model", "SN-100X").toString().getBytes());
        // open reads the camera data while this property points at the copy with model SN-100X.
        // The property is cleared in the finally block so that later opens and tests use the
        // default file.
        System.setProperty("snvideo.camera.data", other.getPath());
        try {
            open("SNP-123456-ABCDE", "123456");
        } finally {
            System.clearProperty("snvideo.camera.data");
        }
        // With that model both toggle buttons are INVISIBLE in the newly found container.
        assertEquals(View.INVISIBLE, land.findViewById(R.id.cam_container_button_one).getVisibility());
        assertEquals(View.INVISIBLE, land.findViewById(R.id.cam_container_button_two).getVisibility());
    }
}
