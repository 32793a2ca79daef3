package com.fenbedor.cove6production;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's example, run on demand (mvn test -Dtest=Example): one plug-in call through the
 * Cordova bridge, as cordova.exec(ok, err, "NorviBex", action, args) makes it, then the main
 * looper for a few seconds; prints the results sent back to JS and the fragments showing, and
 * writes a screenshot of the window. -Dtab=1 shows the overview's Events tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("NorviBex", System.getProperty("action", "cameraOn"), System.getProperty("args", "[]"));
        if (System.getProperty("tab") != null) {
            // -Dtab=1 turns the camera overview to its Events tab
            host.run(1);
            ((ViewPager) host.activity.findViewById(R.id.cam_overview_viewpager)).setCurrentItem(Integer.getInteger("tab"));
        }
        host.run(Double.parseDouble(System.getProperty("seconds", "5")));

        for (String result : host.results) System.out.println("JS <- " + result);
        for (Fragment f : host.activity.getFragmentManager().getFragments()) {
            System.out.println("showing: " + f.getClass().getSimpleName());
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                System.out.println("showing:   " + child.getClass().getSimpleName());
            }
        }

        View root = host.activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("screenshot", "target/example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
