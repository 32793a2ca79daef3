package com.fenbedor.cove6production;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: loads the launch page from config.xml into the WebView that the plug-ins
 * draw over.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
