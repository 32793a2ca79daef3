// Stand-in for the sound-wave Wi-Fi setup SDK's SEAT_API (a device SDK that plays Wi-Fi credentials
// as sound to a listening camera). No speaker or camera here: calls succeed, nothing is played,
// and the camera never confirms (showMessage is never called from here).
package com.smarteye;

import android.securenet.com.snvideo.fragment.VideoDialogProgressFragment;

public class SEAT_API {

    /** Called when the camera reports that it received the Wi-Fi configuration. */
    public interface IMsgConfigOK {
        void showMessage(String strMsg);
    }

    public VideoDialogProgressFragment.SoundwaveDelegate mSoundwaveDelegate;

    private static int sNextHandle = 1;
    private IMsgConfigOK mConfigOK;
    private int mHandle;

    public static int SEAT_Init2(String packageName, int sdkInt) {
        return 0;
    }

    public SEAT_API() {
    }

    public int SEAT_Init(int a, int b) {
        return 0;
    }

    /** Fills handle[0] with a new handle; returns 0. */
    public int SEAT_Create(int[] handle, int a, int b) {
        synchronized (SEAT_API.class) {
            mHandle = sNextHandle++;
        }
        handle[0] = mHandle;
        return 0;
    }

    public void setInterfaceConfigOK(IMsgConfigOK listener) {
        mConfigOK = listener;
    }

    public int SEAT_SetCallback(int handle, int a) {
        return check(handle);
    }

    public int SEAT_SetCallbackConfigOK(int enable) {
        return 0;
    }

    public int SEAT_SmartlinkStart(int a) {
        return 0;
    }

    public int SEAT_SmartlinkSend(byte[] ssid, int ssidLen, byte[] pwd, int pwdLen, byte[] extra, int extraLen) {
        return 0;
    }

    public int SEAT_SmartlinkStop() {
        return 0;
    }

    public int SEAT_Start(int handle) {
        return check(handle);
    }

    public int SEAT_WriteSSIDWiFi2(int handle, int a, byte[] ssid, int ssidLen, byte[] pwd, int pwdLen,
            int mode, byte[] extra, byte[] uid, int uidLen) {
        return check(handle);
    }

    public int SEAT_Stop(int handle) {
        return check(handle);
    }

    public int SEAT_Destroy(int[] handle) {
        int ret = check(handle[0]);
        mHandle = 0;
        handle[0] = 0;
        return ret;
    }

    public int SEAT_DeInit() {
        return 0;
    }

    private int check(int handle) {
        return handle != 0 && handle == mHandle ? 0 : -1;
    }
}
