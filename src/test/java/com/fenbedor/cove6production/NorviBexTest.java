/*
 * Calls the NorviBex plug-in through CordovaHost as the page's JavaScript would. It checks the
 * answers queued back for JS together with the activity's state. Each answer follows Cordova's
 * encoding: S or F for success, 0 or 1 for keep-callback, the status number, the callback id, then
 * the payload, where n marks a number and s a string.
 */
package com.fenbedor.cove6production;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.securenet.com.snvideo.fragment.CameraOverviewFragment;
import android.securenet.com.snvideo.lib.P2PCameraManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.example.samplesep2p_appsdk.CamObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NorviBexTest {
    static final String ARGS = "[\"SNP-123456-ABCDE\",\"admin\",\"123456\",\"Front\",\"101\",\"7\",\"s\",\"https://127.0.0.1:9\"]";

    Fragment overview(CordovaHost host) {
        return host.activity.getFragmentManager().findFragmentByTag(CameraOverviewFragment.TAG);
    }

    // cameraOn opens the overview in the WebView's parent FrameLayout and answers OK 0.
    @Test
    public void cameraOnOpensOverview() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("NorviBex", "cameraOn", ARGS);
        host.run(0.2);
        // Status 1 is OK, and the payload is the number 0.
        assertEquals("S01 NorviBex1 n0", host.results.get(0));
        Fragment f = overview(host);
        assertTrue(f.isVisible());
        ViewGroup parent = (ViewGroup) f.getView().getParent();
        // The overview sits in the FrameLayout whose first child is the WebView.
        assertTrue(parent instanceof FrameLayout);
        assertTrue(parent.getChildAt(0) instanceof WebView);
    }

    // cameraOff closes the overview and disconnects the camera.
    @Test
    public void cameraOffClosesAndDisconnects() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("NorviBex", "cameraOn", ARGS);
        host.run(1);
        Field f = CameraOverviewFragment.class.getDeclaredField("mCameraManager");
        f.setAccessible(true);
        CamObj cam = ((P2PCameraManager) f.get(overview(host))).mCamObjs[0];
        // After one second the camera is at status 11, the value VideoSettingsTest waits for after
        // a reboot.
        assertEquals(11, cam.getStatus());
        host.exec("NorviBex", "cameraOff", "[]");
        host.run(0.3);
        assertNull(overview(host));
        // cameraOff takes the camera to status 0 and stops its video.
        assertEquals(0, cam.getStatus());
        assertFalse(cam.isStartVideo());
    }

    // openApp launches an installed app (OK) and answers ERROR for one not installed.
    @Test
    public void openAppLaunchesInstalledApp() throws Exception {
        CordovaHost host = new CordovaHost();
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        // Registers a launcher activity for the package so that launching it can resolve.
        pm.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(other, filter);
        host.exec("NorviBex", "openApp", "[\"com.example.other\"]");
        host.exec("NorviBex", "openApp", "[\"com.example.missing\"]");
        host.run(0.1);
        // The first activity started is the installed app's.
        assertEquals(other, shadowOf(host.activity).getNextStartedActivity().getComponent());
        assertTrue(host.results.get(0).startsWith("S01 NorviBex1 "));
        // Status 9 is Cordova's ERROR; callback ids count up per call, 1 then 2.
        assertTrue(host.results.get(1).startsWith("F09 NorviBex2 "));
    }

    // The sound-wave result answers the soundWave call, also after a call for another action.
    @Test
    public void soundWaveAnswersItsOwnCall() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("NorviBex", "soundWave", "[\"SNP-123456-ABCDE\"]");
        host.run(0.3);
        host.exec("NorviBex", "openApp", "[\"com.example.missing\"]");
        // The dialog's close button ends the sound-wave call.
        host.activity.findViewById(R.id.video_dialog_close).performClick();
        host.run(0.3);
        // Index 1 because the openApp failure, made later as call 2, is queued first; the cancel
        // still goes back to call 1.
        assertEquals("S01 NorviBex1 scancel", host.results.get(1));
    }

    // An unknown action is Cordova's invalid action.
    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("NorviBex", "nope", "[]");
        host.run(0.1);
        // Status 7 is Cordova's INVALID_ACTION.
        assertTrue(host.results.get(0).startsWith("F07 NorviBex1 "));
    }
}
