/*
 * Inflates the landscape camera container into a bare Activity and checks two behaviours. The
 * first is how timestamps near the end of a recording drive the play button and seek bar. The
 * second is which product names keep the audio buttons.
 */
package android.securenet.com.snvideo.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.fenbedor.cove6production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraContainerLandTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Built again for each test, as JUnit makes a new instance per test method.
     */
    CameraContainerLand land = (CameraContainerLand) activity.getLayoutInflater().inflate(R.layout.cam_container_land, null);

    // A timestamp at the recording's length toggles play once and stops the bar advancing.
    @Test
    public void playbackEndTogglesPlayOnce() {
        ShadowChoreographer.setPaused(true); // the heartbeat pulses with the clock, not within one idle
        activity.setContentView(land);
        List<Object> seen = new ArrayList<>();
        // The proxy records the first argument of any delegate call, whichever method it is.
        land.setDelegate((CameraContainerLand.CameraContainerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CameraContainerLand.CameraContainerDelegate.class }, (p, m, a) -> seen.add(a[0])));
        // The length is 5 while the timestamps are in milliseconds: 3000 shows as 3 and 5000
        // reaches 5.
        land.setLength(5);
        CheckableButton play = land.findViewById(R.id.cam_container_play);
        SeekBar seek = land.findViewById(R.id.cam_container_seekbar);
        for (long ts : new long[] { 3000, 4999, 5000, 6000, 7000 }) {
            land.onTimestampReceived(ts);
            // 50 ms of main-looper time after each timestamp lets the posted updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // 6000 and 7000 add nothing once 5000 has reached the end, and the bar stays at 5.
        assertEquals("[3, 4, 5]", seen.toString());
        assertEquals(5, seek.getProgress());
        assertTrue(play.isChecked());
    }

    // Listed products (any case) keep the volume and mic buttons, null or empty leaves them,
    // any other product hides both and drops their clicks.
    @Test
    public void productListKeepsAudioButtons() {
        View volume = land.findViewById(R.id.cam_container_button_one);
        View mic = land.findViewById(R.id.cam_container_button_two);
        // Listed names in upper, lower and mixed case, then null and empty.
        for (String product : new String[] { "SN-622PT2", "sn-631pt1", "Sn-629F1", null, "" }) {
            land.configureButtons(product);
            assertEquals(product, View.VISIBLE, volume.getVisibility());
            assertEquals(product, View.VISIBLE, mic.getVisibility());
            assertTrue(volume.hasOnClickListeners() && mic.hasOnClickListeners());
        }
        // This name is not listed, so both buttons become invisible, not gone, and lose their
        // listeners.
        land.configureButtons("SN-640X");
        assertEquals(View.INVISIBLE, volume.getVisibility());
        assertEquals(View.INVISIBLE, mic.getVisibility());
        assertFalse(volume.hasOnClickListeners() || mic.hasOnClickListeners());
    }
}
