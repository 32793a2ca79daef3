/*
 * A Cordova plugin that maps four JavaScript actions onto native work: showing a camera fragment
 * over the web view, removing it, showing a soundwave dialog fragment, and launching another app
 * by package name. execute dispatches on the action string, and all fragment changes are posted to
 * the activity's UI thread. The soundwave path takes two steps: soundWave stores the callback,
 * then the dialog fragment calls onSoundwaveStatusReadyForCordova, which removes the dialog and
 * answers that stored callback. cameraOn answers at once, while cameraOff sends no result at all.
 */
package com.norvibex;

import android.content.Intent;
import android.securenet.com.snvideo.fragment.CameraOverviewFragment;
import android.securenet.com.snvideo.fragment.VideoDialogFragment;
import android.securenet.com.snvideo.fragment.VideoDialogProgressFragment;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NorviBex extends CordovaPlugin implements VideoDialogProgressFragment.CordovaSoundwaveCallback {

    /**
     * Written by execute and read when the fragment reports back, so only one soundwave request is
     * pending at a time; a second soundWave call replaces the first callback, and the first is
     * never answered.
     */
    CallbackContext mCallbackContext;

    protected void pluginInitialize(CordovaInterface cordova, CordovaWebView webView) {
        
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action was not handled.
        boolean validActionCalled = false;

        if(action.equals("cameraOn")) {
            // args must hold eight strings in this order; a missing index makes getString throw
            // JSONException, which leaves execute before any result is sent.
            cameraOn(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4), args.getString(5), args.getString(6), args.getString(7), callbackContext);
            validActionCalled = true;
        }
        else if(action.equals("cameraOff")) {
            cameraOff();
            validActionCalled = true;
        }
        else if(action.equals("openApp")) {
            openApp(args.getString(0), callbackContext);
            validActionCalled = true;
        }
        else if(action.equals("soundWave")) {
            // Kept so the soundwave status can be reported later, to this call and not to a
            // later call for another action.
            mCallbackContext = callbackContext;
            soundWave(args.getString(0));
            validActionCalled = true;
        }
        return validActionCalled;
    }


    private synchronized void cameraOn(final String did, final String username, final String password, final String label, final String id, final String accountIdNew, final String jsessionId, final String baseApiUrl, final CallbackContext callbackContext) {
        // The web view's parent container hosts the fragments, so their views share its
        // FrameLayout; the cast throws if that parent is another layout type.
        final FrameLayout layout = (FrameLayout)webView.getView().getParent();

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraOverviewFragment frag = CameraOverviewFragment.newInstance(layout.getId(), did, username, password, label, id, accountIdNew, jsessionId, baseApiUrl);

                // replace together with addToBackStack lets cameraOff's pop, or the back button,
                // bring back the previous content.
                cordova.getActivity().getFragmentManager().beginTransaction()
                        .replace(layout.getId(), frag, CameraOverviewFragment.TAG)
                        .addToBackStack(CameraOverviewFragment.TAG).commit();
            }
        });

        // Sent as soon as the UI work is queued, so OK means the request was accepted, not that
        // the camera view is already on screen.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
    }

    private synchronized void cameraOff() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pops whatever entry is on top of the back stack, which is the camera fragment
                // only if nothing was pushed after it.
                cordova.getActivity().getFragmentManager().popBackStackImmediate();
            }
        });
    }

    private synchronized void soundWave(final String cameraDid) {
        final FrameLayout layout = (FrameLayout)webView.getView().getParent();

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoDialogFragment frag = VideoDialogFragment.newInstance(cameraDid, layout.getId(), NorviBex.this);
                // Added without a back stack entry, so the dialog sits over the current content
                // and goes away only through the removal in soundWaveEnded.
                cordova.getActivity().getFragmentManager().beginTransaction().add(layout.getId(), frag, VideoDialogFragment.TAG).commit();
            }
        });
    }

    @Override
    public synchronized void onSoundwaveStatusReadyForCordova(String status) {
        // Answers the most recent soundWave call.
        soundWaveEnded(status, mCallbackContext);
    }

    private synchronized void soundWaveEnded(final String status, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoDialogFragment frag = (VideoDialogFragment) cordova.getActivity().getFragmentManager().findFragmentByTag(VideoDialogFragment.TAG);
                cordova.getActivity().getFragmentManager().beginTransaction().remove(frag).commit();
                PluginResult result;
                // A null status means the dialog was cancelled and becomes an ERROR carrying
                // "cancel"; any non-null status, even an empty one, is reported as OK.
                if(status == null)
                    result = new PluginResult(PluginResult.Status.ERROR, "cancel");
                else
                    result = new PluginResult(PluginResult.Status.OK, status);
                callbackContext.sendPluginResult(result);
            }
        });


    }

    private synchronized void openApp(final String packageName, CallbackContext callbackContext){
        // Returns null when the package is not installed or has no launcher activity, which leads
        // to the error result instead of startActivity.
        Intent launchIntent = this.cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            this.cordova.getActivity().startActivity(launchIntent);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Android application launch intent successful."));//success
        }
        else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Android application launch intent unsuccessful."));
        }
    }
}
