// Stand-in for support-v13's android.support.v13.app.ActivityCompat (support-v13 is not served):
// only requestPermissions, handed to the served support-compat one.
package android.support.v13.app;

import android.app.Activity;

public class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
