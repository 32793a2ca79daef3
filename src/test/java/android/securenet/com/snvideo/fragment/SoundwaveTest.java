/*
 * Exercises the sound-wave Wi-Fi setup opened through the host's "soundWave" plugin call. A form
 * prefilled with the phone's SSID has a Play button that swaps to a progress page. A scan-results
 * broadcast then lets that page's camera manager pick the target network's security mode before
 * the playback rounds, which end in a plugin result. openForm fakes the Wi-Fi state (connected
 * SSID, scan list, location permission) before showForm runs the plugin, and the ssid and pass
 * fields are read again on each showForm. Private fields are reached through reflection by get,
 * and the mode test calls determineMode directly.
 */
package android.securenet.com.snvideo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.widget.EditText;

import com.fenbedor.cove6production.CordovaHost;
import com.fenbedor.cove6production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundwaveTest {

    private CordovaHost host;
    /**
     * Read again by each showForm, so they always point at the form currently shown.
     */
    private EditText ssid, pass;

    // SSID prefilled, empty SSID or password sends nothing; Play shows progress, scans,
    // picks the network's mode and plays three rounds; the phone is on another network: "check".
    @Test
    public void soundWavePlaysThreeRoundsThenCheck() throws Exception {
        openForm();
        assertEquals("HomeNet", ssid.getText().toString());
        // The password is still empty here, so this Play sends nothing.
        play();
        ssid.setText("");
        pass.setText("secret1");
        play();
        // Neither Play above opened the progress page.
        assertNull(fm().findFragmentByTag(VideoDialogProgressFragment.TAG));
        ssid.setText("CamNet");
        play();
        // The clock starts before the scan, so the elapsed time below covers every playback round.
        long start = System.nanoTime();
        P2PCameraManager man = scan();
        // CamNet is listed as WPA-PSK-TKIP, which maps to 6.
        assertEquals(6, get(man, "mMode"));
        // Waits up to 40 × 0.5 s = 20 s for the plugin's result.
        for (int i = 0; i < 40 && host.results.isEmpty(); i++) host.run(0.5);
        // three rounds of two 2 s passes each
        assertTrue(System.nanoTime() - start > 11_500_000_000L);
        // The phone stays on HomeNet, not CamNet, so the result is the "check" one.
        assertEquals("[S01 NorviBex1 scheck]", host.results.toString());
        assertNull(fm().findFragmentByTag(VideoDialogProgressFragment.TAG));
        assertNull(fm().findFragmentByTag(VideoDialogFragment.TAG));
    }

    // The camera's confirmation gives "ok"; closing the progress page or the form, "cancel".
    @Test
    public void soundWaveOkAndCancel() throws Exception {
        openForm();
        pass.setText("secret1");
        play();
        // Feeds the manager the camera's confirmation message.
        scan().showMessage("config ok");
        host.run(0.5);
        assertEquals("[S01 NorviBex1 sok]", host.results.toString());
        assertNull(fm().findFragmentByTag(VideoDialogFragment.TAG));

        host.results.clear();
        showForm();
        // Closing the form before any Play.
        fm().findFragmentByTag(VideoDialogFragment.TAG).getView().findViewById(R.id.video_dialog_close).performClick();
        host.run(0.3);
        // Each showForm is a new exec, so the counter after "NorviBex" rises 1, 2, 3 across this
        // test.
        assertEquals("[S01 NorviBex2 scancel]", host.results.toString());
        assertNull(fm().findFragmentByTag(VideoDialogFragment.TAG));

        host.results.clear();
        showForm();
        pass.setText("secret1");
        play();
        // The scan gets playback under way before the progress page is closed.
        scan();
        fm().findFragmentByTag(VideoDialogProgressFragment.TAG).getView().findViewById(R.id.video_dialog_close).performClick();
        host.run(0.5);
        assertEquals("[S01 NorviBex3 scancel]", host.results.toString());
        assertNull(fm().findFragmentByTag(VideoDialogFragment.TAG));
    }

    // The mode of the first scan result with that SSID: WPA2-PSK with CCMP or TKIP 8,
    // WPA2-PSK 9, WPA-PSK-TKIP 6, WPA-PSK 7, WEP 5, open 0; no match or no list 255.
    @Test
    public void securityModeFromScanCapabilities() throws Exception {
        P2PCameraManager man = new P2PCameraManager(RuntimeEnvironment.getApplication());
        String[] caps = {"[WPA2-PSK-CCMP][ESS]", "[WPA2-PSK-TKIP]", "[WPA2-PSK][ESS]", "[WPA-PSK-TKIP][ESS]",
                "[WPA-PSK-CCMP]", "[WEP][ESS]", "[ESS]"};
        String modes = "";
        for (String c : caps) {
            // An "Other" entry comes first and a second "Net" entry with WEP comes last, so each
            // result shows the first entry matching the SSID wins and other SSIDs are skipped.
            man.determineMode("Net", Arrays.asList(scanResult("Other", "[WEP]"), scanResult("Net", c), scanResult("Net", "[WEP]")));
            modes += get(man, "mMode") + " ";
        }
        man.determineMode("Net", Arrays.asList(scanResult("Other", "[WEP]")));
        modes += get(man, "mMode") + " ";
        man.determineMode("Net", null);
        // "[WPA2-PSK-CCMP][ESS]" and "[WPA2-PSK-TKIP]" give 8 8, then the other five capability
        // strings give 9 6 7 5 0; no matching SSID and a null list each give 255.
        assertEquals("8 8 9 6 7 5 0 255 255", modes + get(man, "mMode"));
    }

    private static ScanResult scanResult(String ssid, String caps) {
        // BSSID, signal level and frequency are fixed; only the SSID and capabilities vary.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", caps, -50, 2412);
    }

    private void openForm() throws Exception {
        host = new CordovaHost();
        // The location permission is granted before the Wi-Fi state is faked and the form opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wm = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setScanResults(Arrays.asList(scanResult("HomeNet", "[WPA2-PSK-CCMP][ESS]"),
                scanResult("CamNet", "[WPA-PSK-TKIP][ESS]")));
        showForm();
    }

    private void showForm() throws Exception {
        host.exec("NorviBex", "soundWave", "[\"SNP-123456-ABCDE\"]");
        host.run(0.3);
        ssid = host.activity.findViewById(R.id.video_dialog_ssid);
        pass = host.activity.findViewById(R.id.video_dialog_pass);
    }

    private void play() throws Exception {
        fm().findFragmentByTag(VideoDialogFragment.TAG).getView().findViewById(R.id.video_dialog_play_sound).performClick();
        host.run(0.3);
    }

    /** The scan-results broadcast for the shown progress page; returns that page's manager. */
    private P2PCameraManager scan() throws Exception {
        Fragment progress = fm().findFragmentByTag(VideoDialogProgressFragment.TAG);
        assertTrue(progress.isVisible());
        host.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.run(0.3);
        // The manager belongs to the progress page itself, so its mode is the one chosen for this
        // run.
        return (P2PCameraManager) get(progress, "mCameraManager");
    }

    private FragmentManager fm() {
        return host.activity.getFragmentManager();
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the field
        // must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
