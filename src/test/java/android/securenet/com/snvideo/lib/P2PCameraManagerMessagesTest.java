/*
 * Feeds raw message types and payloads straight into the manager's updateMsg while System.out is
 * captured. It checks three things: fields read back by reflection, the codes posted to an
 * overview handler, and the printed lines. whats collects codes across all feeds in a test, while
 * out holds only the last feed's output. Each feed idles the main looper, so posted messages are
 * handled before the checks.
 */
package android.securenet.com.snvideo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.securenet.com.snvideo.fragment.CameraOverviewFragment;

import com.p2p.MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP;
import com.p2p.MSG_START_PLAY_REC_FILE_RESP;
import com.p2p.SEARCH_RESP;
import com.utility.Convert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P2PCameraManagerMessagesTest {

    private P2PCameraManager man;
    /**
     * Filled only once a test gives the manager a handler that records codes.
     */
    private final List<Integer> whats = new ArrayList<>();
    private String out;

    @Before
    public void setUp() {
        // A plain Handler binds to the test thread's looper, which is the main looper under
        // Robolectric.
        man = new P2PCameraManager(RuntimeEnvironment.getApplication(), "101", new Handler());
    }

    // What each camera message, LAN search reply and event leaves in the manager.
    @Test
    public void parsesCameraMessages() throws Exception {
        man.onLANSearch(SEARCH_RESP.build("SNP-1"), 64);
        man.onLANSearch(SEARCH_RESP.build("SNP-2"), 64);
        idle();
        // After two LAN replies, the DID kept is the first one's.
        assertEquals("SNP-1", get(man, "STR_DID"));
        man.onEvent("SNP-2", 1, 0);
        // An event for a DID other than the kept one leaves strMsg empty.
        assertEquals("", get(man, "strMsg"));
        man.onEvent("SNP-1", 1, 0);
        assertEquals("EVENT_TYPE_MOTION_ALARM", get(man, "strMsg"));
        man.onEvent("SNP-1", 3, 0);
        assertEquals("EVENT_TYPE_AUDIO_ALARM", get(man, "strMsg"));
        // Message 307 with a first byte of 1 also sets strMsg.
        feed(307, new byte[] {1});
        assertEquals("timeout", get(man, "strMsg"));

        man.setOverviewHandler(new Handler(Looper.getMainLooper(), m -> whats.add(m.what)));
        byte[] alarm = new byte[140];
        int[][] ints = {{0, 1}, {4, 9}, {8, 10}, {12, 20}, {16, 30}, {20, 40}, {48, 1}, {96, 1},
                {108, 1}, {112, 7}, {124, 1}, {136, 3}};
        // Each pair writes an int at a byte offset of the 140-byte payload. For example, 9 at
        // offset 4 is what the asserts below expect as the first motionSensitivity entry.
        for (int[] p : ints) Convert.putInt(alarm, p[0], p[1]);
        feed(385, alarm);
        Object bean = man.mAlarmBean;
        assertEquals("[1, 0, 1, 0]", Arrays.toString(man.mAlarmBean.getMotion_armed()));
        assertEquals("[9, 0, 0, 0]", Arrays.toString((byte[]) get(bean, "motionSensitivity")));
        assertEquals("[10, 0, 0, 0][20, 0, 0, 0][30, 0, 0, 0][40, 0, 0, 0]",
                Arrays.toString((int[]) get(bean, "mdX")) + Arrays.toString((int[]) get(bean, "mdY"))
                        + Arrays.toString((int[]) get(bean, "mdW")) + Arrays.toString((int[]) get(bean, "mdH")));
        // No string is written into the payload, yet did reads SNP-1, the DID kept from the LAN
        // search.
        assertEquals("SNP-1 1 7 1 0 3 15", get(bean, "did") + " " + get(bean, "inputArmed") + " "
                + get(bean, "alermpresetsit") + " " + get(bean, "record") + " " + get(bean, "mail")
                + " " + get(bean, "audioAlarmSensitivity") + " " + get(bean, "uploadInterval"));

        byte[] wifi = new byte[196];
        // The layout is a 64-byte ssid at 0, the authtype int at 64, a 64-byte key at 68 and a
        // 64-byte PSK at 132, ending at 196.
        Convert.putString(wifi, 0, 64, "HomeNet");
        Convert.putInt(wifi, 64, 3);
        Convert.putString(wifi, 68, 64, "wepkey");
        Convert.putString(wifi, 132, 64, "psk123");
        feed(305, wifi);
        Object wb = get(man, "wifiBean");
        assertEquals("SNP-1 HomeNet 3 wepkey psk123 1", get(wb, "did") + " " + get(wb, "ssid") + " "
                + get(wb, "authtype") + " " + get(wb, "key1") + " " + get(wb, "wpaPsk") + " " + get(wb, "enable"));

        feed(387, new byte[] {0});
        feed(387, new byte[] {2});
        feed(307, new byte[] {0});
        feed(307, new byte[] {1});
        feed(309, new byte[4]);
        // Five feeds give seven codes, so some of these messages post more than one.
        assertEquals(Arrays.asList(3, 1, 1, 0, 4, 5, 2), whats);

        byte[] days = new byte[8];
        // 0x15 is 21, the number printed below.
        Convert.putInt(days, 4, 0x15);
        feed(423, days);
        assertEquals("CameraOverviewActivity GetRecDay] 21", out.trim());
        feed(427, MSG_START_PLAY_REC_FILE_RESP.build(-1, 0, "/mnt/sd/record/A0001.h264"));
        // out has only this last feed's print, not the line from the one before.
        assertEquals("result=-1 aparam=0 file=/mnt/sd/record/A0001.h264", out.trim());
    }

    // The Wi-Fi list (309) count is clamped to the 204-byte records that fit; a payload
    // shorter than the count field gives none; the list is reported each time.
    @Test
    public void wifiListCountClampedToRecords() throws Exception {
        man.setOverviewHandler(new Handler(Looper.getMainLooper(), m -> whats.add(m.what)));
        // A 4-byte count followed by two 204-byte records makes 412 bytes; the count of 5 is more
        // than fit, so two are printed.
        byte[] two = new byte[4 + 2 * 204];
        Convert.putString(two, 4, 128, "NetA");
        Convert.putString(two, 208, 128, "NetB");
        Convert.putInt(two, 0, 5);
        feed(309, two);
        assertEquals(2, out.split("obtain wifilist").length - 1);
        assertTrue(out.contains("ssid,[NetA]") && out.contains("ssid,[NetB]"));
        // A count of 1 over the same two records prints one.
        Convert.putInt(two, 0, 1);
        feed(309, two);
        assertEquals(1, out.split("obtain wifilist").length - 1);
        // Three bytes cannot hold the count, so nothing prints, yet a code is still posted.
        feed(309, new byte[] {5, 0, 0});
        assertEquals("", out);
        assertEquals(Arrays.asList(2, 2, 2), whats);
    }

    // A day's recording list (425) tells the overview MSG_LIST after its last page, nothing
    // while pages are to come, and MSG_EMPTY when the day has none.
    @Test
    public void recordingListEndCodes() {
        // Rebuilt so the recording handler is the one given at construction.
        man = new P2PCameraManager(RuntimeEnvironment.getApplication(), "101",
                new Handler(Looper.getMainLooper(), m -> whats.add(m.what)));
        feed(425, MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.build(0, 2, 1, 1, 0));
        feed(425, MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.build(0, 2, 2, 2, 0));
        feed(425, MSG_GET_REMOTE_REC_FILE_BY_DAY_RESP.build(0, 0, 1, 0, 0));
        // Three replies give only two codes, because the first reply posts none.
        assertEquals(Arrays.asList(CameraOverviewFragment.MSG_LIST, CameraOverviewFragment.MSG_EMPTY), whats);
    }

    private void feed(int type, byte[] b) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush puts each println in buf at once, and the finally block puts System.out back
        // even if updateMsg throws.
        System.setOut(new PrintStream(buf, true));
        try {
            man.updateMsg(null, type, b, b.length, 0);
            // Idling inside the capture keeps the output of posted messages in out as well.
            idle();
        } finally {
            System.setOut(old);
        }
        out = buf.toString();
    }

    private static void idle() {
        // Runs every task due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object get(Object o, String name) throws Exception {
        // Looks only at the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
