/*
 * Drives the camera settings pages end to end on Robolectric. CordovaHost calls the plug-in's
 * cameraOn, and the test reaches the overview's first CamObj through reflection. It then opens
 * settings from the options button, clicks tabs and controls, and advances the main looper until
 * the camera's replies change. openSettings sets host and cam, so each test calls it first and
 * every other helper depends on it. All timings here are main-looper seconds run through host.run.
 */
package android.securenet.com.snvideo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.samplesep2p_appsdk.CamObj;
import com.fenbedor.cove6production.CordovaHost;
import com.fenbedor.cove6production.R;
import com.p2p.MSG_GET_CAMERA_PARAM_RESP;
import com.p2p.MSG_GET_DATETIME_RESP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoSettingsTest {

    /**
     * Read when the test instance is built, before any test changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CordovaHost host;
    private CamObj cam;

    @After
    public void tearDown() {
        // Restores the JVM-wide zone so later tests in the same JVM do not run in UTC.
        TimeZone.setDefault(zone);
    }

    // About over the blurred last frame; Image, Reboot and Date & time reach the camera;
    // close goes back. The phone is in UTC, the camera (camera.json) in GMT-5.
    @Test
    public void settingsPagesReachTheCamera() throws Exception {
        // The phone's zone now differs from the camera's, so the picker checks below can tell
        // which zone the pages use.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        openSettings();
        assertEquals("DID: SNP-123456-ABCDE", text(R.id.video_settings_camera_did));
        assertEquals("Firmware: 3.2.1.18", text(R.id.video_settings_camera_firmware));
        assertEquals("Resolution: 1280x720", text(R.id.video_settings_camera_res));
        Fragment master = host.activity.getFragmentManager().findFragmentByTag(VideoSettingsMasterFragment.TAG);
        Bitmap bg = ((BitmapDrawable) master.getView().getBackground()).getBitmap();
        // Checks the area, 57600 pixels, so only the total size of the frame is fixed, not which
        // side is which.
        assertEquals(320 * 180, bg.getWidth() * bg.getHeight());
        assertTrue(Color.blue(bg.getPixel(160, 20)) > 100);
        int[] px = new int[320 * 180];
        bg.getPixels(px, 0, 320, 0, 0, 320, 180);
        // Every pixel is read, and one with red at 200 or more fails.
        for (int p : px) assertTrue(Color.red(p) < 200);

        click(R.id.video_settings_radio_image);
        SeekBar bright = host.activity.findViewById(R.id.video_settings_brightness_seekbar);
        SeekBar contrast = host.activity.findViewById(R.id.video_settings_contrast_seekbar);
        SeekBar saturation = host.activity.findViewById(R.id.video_settings_saturation_seekbar);
        assertEquals("128 110 140", bright.getProgress() + " " + contrast.getProgress() + " " + saturation.getProgress());
        bright.setProgress(200);
        contrast.setProgress(60);
        saturation.setProgress(90);
        // setProgress from code does not call onStopTrackingTouch, so the test calls it for
        // brightness alone; the 200 60 90 below shows all three bars are sent.
        shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
        host.run(0.6);
        // The old values are still there 0.6 s after the touch ends, and the new ones arrive by
        // 1.2 s, so the camera gets the change between the two.
        assertEquals("128 110 140 0 2", params());
        host.run(0.6);
        assertEquals("200 60 90 0 2", params());

        click(R.id.video_settings_radio_reboot);
        click(R.id.video_settings_reboot_button);
        // Status is 1 straight after the reboot click. waitFor gives up quietly after 15 s, so if
        // the camera never returns to 11, the next assert is what fails.
        assertEquals(1, cam.getStatus());
        waitFor(() -> cam.getStatus() == 11);
        assertEquals(11, cam.getStatus());
        host.run(0.5);

        click(R.id.video_settings_radio_date_time);
        // Kept by reference: the wait below ends when the camera holds a different response
        // object.
        MSG_GET_DATETIME_RESP before = cam.getDateTimeResponse();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT-5"));
        // The camera's clock counts seconds, so it is multiplied by 1000 for milliseconds and read
        // in a GMT-5 calendar.
        c.setTimeInMillis(before.getnSecToNow() * 1000L);
        DatePicker date = host.activity.findViewById(R.id.video_settings_date_picker);
        TimePicker time = host.activity.findViewById(R.id.video_settings_time_picker);
        // Calendar and DatePicker both count months from 0, so the two strings compare directly.
        assertEquals(c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH),
                date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());
        String cameraTime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        String shownTime = time.getHour() + ":" + time.getMinute();
        c.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        host.run(1);
        waitFor(() -> cam.getDateTimeResponse() != before);
        // The new camera time minus (the old time plus one day, 86400 s). For example, old 1000
        // and new 87405 give 5, inside the 0 to 14 s the test may take.
        long moved = cam.getDateTimeResponse().getnSecToNow() - (before.getnSecToNow() + 86400L);
        assertTrue("camera clock off by " + moved, moved >= 0 && moved < 15);

        click(R.id.video_settings_close);
        assertNull(host.activity.getFragmentManager().findFragmentByTag(VideoSettingsMasterFragment.TAG));
        assertNull(host.activity.findViewById(R.id.video_settings_close));
        for (Fragment page : host.activity.getFragmentManager().getFragments()) {
            assertFalse(page instanceof VideoSettingsChildFragment);
        }
        assertTrue(host.activity.getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG).isVisible());
        // The time picker showed the camera's time of day too.
        assertEquals(cameraTime, shownTime);
    }

    // Flip none/flip/mirror/both give 0..3 and IR off/on/auto give 0/1/2 at the camera.
    @Test
    public void flipAndIrValuesReachTheCamera() throws Exception {
        openSettings();
        click(R.id.video_settings_radio_image);
        // Each row holds the flip radio, the IR radio, the expected flip value and the expected IR
        // value. Brightness, contrast and saturation stay at 128 110 140, and the last row returns
        // flip to none.
        int[][] steps = {
                {R.id.video_settings_radio_flip, R.id.video_settings_ir_radio_on, 1, 1},
                {R.id.video_settings_radio_mirror, R.id.video_settings_ir_radio_off, 2, 0},
                {R.id.video_settings_radio_fandm, R.id.video_settings_ir_radio_auto, 3, 2},
                {R.id.video_settings_radio_none, R.id.video_settings_ir_radio_on, 0, 1}};
        for (int[] s : steps) {
            host.activity.findViewById(s[0]).performClick();
            host.activity.findViewById(s[1]).performClick();
            // 1.2 s is the time the first test shows a change needs to reach the camera.
            host.run(1.2);
            assertEquals("128 110 140 " + s[2] + " " + s[3], params());
        }
    }

    private void openSettings() throws Exception {
        host = new CordovaHost();
        // The last argument is the base URI of the server started by CordovaHost.server.
        host.exec("NorviBex", "cameraOn", "[\"SNP-123456-ABCDE\",\"admin\",\"123456\",\"Front\",\"101\",\"7\",\"\",\""
                + CordovaHost.server().baseUri() + "\"]");
        host.run(0.5);
        Fragment overview = host.activity.getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG);
        Field f = CameraOverviewFragment.class.getDeclaredField("mCameraManager");
        f.setAccessible(true);
        cam = ((P2PCameraManager) f.get(overview)).mCamObjs[0];
        // Settings opens only once both the parameter and the date-time replies are in; the About,
        // Image and Date & time checks read them.
        waitFor(() -> cam.getParamResponse() != null && cam.getDateTimeResponse() != null);
        host.run(0.5);
        click(R.id.cam_container_options);
        assertNotNull(host.activity.getFragmentManager().findFragmentByTag(VideoSettingsMasterFragment.TAG));
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 75 steps of 0.2 s, so 15 s of looper time; it returns without failing if the
        // condition never holds.
        for (int i = 0; i < 75 && !done.getAsBoolean(); i++) host.run(0.2);
    }

    private void click(int id) throws Exception {
        host.activity.findViewById(id).performClick();
        host.run(0.3);
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private String params() {
        MSG_GET_CAMERA_PARAM_RESP p = cam.getParamResponse();
        // Fields in the order the strings above expect; only the first IR LED entry is read.
        return p.getnBright() + " " + p.getnContrast() + " " + p.getnSaturation() + " " + p.getnFlip() + " " + p.getnIRLed()[0];
    }
}
