package com.fenbedor.cove6production;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.ArchiveServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part: starts MainActivity and talks to the plug-ins through the Cordova bridge
 * as cordova.exec does in the WebView (gap_init prompt for the bridge secret, exec on the exposed
 * _cordovaNative API, polling for the results sent back to JS).
 */
public class CordovaHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ExposedJsApi api;
    private final int secret;
    private int callbackId;
    private static ArchiveServer server;
    /** Every message the plug-ins sent back to JS, decoded from the bridge's batches. */
    public final List<String> results = new ArrayList<>();

    public CordovaHost() throws Exception {
        server();
        // Frames come only as the clock moves, so self-restarting animations (the live heartbeat)
        // pulse in time instead of running without end inside one idle.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // cordova.js: prompt('', 'gap_init:' + bridgeMode); mode 0 is polling
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /**
     * The stand-in account server, started once per test JVM before any HTTPS call, so that the
     * JVM's default trust (read once) takes its certificate through the trust-store settings.
     */
    public static synchronized ArchiveServer server() throws Exception {
        if (server == null) {
            File dir = new File("target/stub-server");
            System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", ArchiveServer.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", ArchiveServer.STORE_TYPE);
            server = ArchiveServer.start(0, new File("stubs/server"), dir);
        }
        return server;
    }

    /** cordova.exec(ok, err, service, action, args): returns the messages sent back so far. */
    public List<String> exec(String service, String action, String argsJson) throws Exception {
        take(api.exec(secret, service, action, service + (++callbackId), argsJson));
        return results;
    }

    /**
     * Runs the main looper for that many seconds of its clock, each step no faster than real time,
     * so the camera's own threads keep pace as on a device; collects the results sent back.
     */
    public void run(double seconds) throws Exception {
        for (long ms = 0; ms < seconds * 1000; ms += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            take(api.retrieveJsMessages(secret, false));
        }
    }

    /** Decodes a batch: each message is "length message". */
    private void take(String batch) {
        int i = 0;
        while (batch != null && i < batch.length()) {
            int space = batch.indexOf(' ', i);
            int len = Integer.parseInt(batch.substring(i, space));
            results.add(batch.substring(space + 1, space + 1 + len));
            i = space + 1 + len;
        }
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
