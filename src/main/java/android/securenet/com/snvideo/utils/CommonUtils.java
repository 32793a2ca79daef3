/*
 * Static helpers for Android code: a runtime permission check, an MD5 digest as uppercase hex, a
 * random short string, a modal loading dialog, and lookups of the current Wi-Fi SSID and BSSID.
 * The class keeps no state beyond constants, and its private constructor stops it from being
 * instantiated.
 */
package android.securenet.com.snvideo.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * Exclusive upper bound for nextInt, so randomText returns between 0 and 15 characters and may
     * return an empty string.
     */
    private static final int MAX_LENGTH = 16;
    private CommonUtils(){}

    public static boolean hasPermission(final Context context, String perm) {
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hashes the bytes of str in the platform default charset; if MD5 is unavailable, the stack
     * trace is printed and the input comes back unchanged, and a null input throws.
     */
    public static String md5Hash(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 reads the 16 digest bytes as a non-negative number, so a first byte with
            // its high bit set does not make the value negative.
            BigInteger number = new BigInteger(1, md.digest(str.getBytes()));
            // Zero-padding to 32 hex digits restores leading zeros that BigInteger drops, e.g. a
            // digest starting with byte 0x0A still prints "0A...".
            str = String.format("%032X", number);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String randomText() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        int randomLen = random.nextInt(MAX_LENGTH);

        for (int i = 0; i < randomLen; i++) {
            // nextInt(96) gives 0 to 95, so the character codes run from 32 through 127.
            char tempChar = (char) (random.nextInt(96) + 32);
            builder.append(tempChar);
        }
        return builder.toString();
    }

    public static ProgressDialog showLoadingDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);

        // The dialog is shown before its window background is made transparent; the null check
        // covers a dialog that has no window.
        progressDialog.show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setIndeterminate(true);
        // Neither the back key nor an outside tap dismisses it, so the caller must dismiss the
        // returned dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * Returns "" when no WifiManager is obtained, null when it gives no connection info, and
     * otherwise whatever WifiInfo reports.
     */
    public static String getWiFiSsid(Context context) {
        String ssid = null;
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) {
            ssid = "";
        } else {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Follows the same rules as getWiFiSsid: "" when there is no WifiManager and null when there
     * is no connection info.
     */
    public static String getWiFiBSsid(Context context) {
        String bssid = null;
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null) {
            bssid = "";
        } else {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            }
        }
        return bssid;
    }
}
