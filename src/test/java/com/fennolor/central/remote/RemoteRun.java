package com.fennolor.central.remote;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the app in its host, on the stand-in speaker named by -Ddevice, tapping the views
 * named by -Dtap (ids, comma separated) one after the other. After each step it prints the
 * screen as text and writes target/screens/step-N.png. Not a test (see the README):
 * mvn -B test -Dtest=RemoteRun -Ddevice="Fennolor SBX 12" -Dtap=buttonVoice,prof_btn_2
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteRun {

    @Test
    public void run() throws Exception {
        new Phone().connect(System.getProperty("device", "Fennolor SBX 12"));
        Host host = new Host();
        host.start();
        show(host, 0, "start");
        String taps = System.getProperty("tap", "");
        int step = 1;
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            View view = host.view(R.id.class.getField(tap.trim()).getInt(null));
            if (view == null) {
                System.out.println("no view " + tap + " on this screen");
            } else {
                view.performClick();
            }
            show(host, step++, "tap " + tap.trim());
        }
    }

    private static void show(Host host, int step, String what) throws Exception {
        host.settle();
        File png = new File("target/screens/step-" + step + ".png");
        host.screenshot(png);
        System.out.println("== step " + step + ": " + what + " (" + host.current().getClass().getSimpleName()
                + ", " + png + ")\n" + host.screen());
        for (android.content.Intent outside : host.startedOutside()) {
            System.out.println("started outside the app: " + outside);
        }
        host.startedOutside().clear();
    }
}
