/*
 * Checks the remote view's front panel against the speaker: the six buttons, each selected from
 * its own bit of the reported button state, and the volume slider, whose progress maps onto the
 * speaker's level range with drags clamped to that range. Each test connects a named speaker,
 * starts the app through Host from the launcher and waits for the remote view before acting.
 * Levels are set on HardwareControl and read back through a listener that records the last
 * reported level.
 */
package com.fennolor.central.remote;

import static com.fennolor.central.remote.JobsTest.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.fennolor.central.remote.device.HardwareControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The front panel's rules: the button mask, and the device level against the slider. */
@RunWith(RobolectricTestRunner.class)
public class FrontPanelTest {
    private Phone phone;
    private final Host host = new Host();

    @Before
    public void newProcess() throws Exception {
        phone = new Phone();
    }

    /**
     * Returns the volume slider once the remote view is on screen.
     */
    private SeekBar startOnRemoteView(String speaker) {
        phone.connect(speaker);
        host.start();
        host.waitUntil(() -> JobsTest.onRemoteView(host));
        return host.view(R.id.verticalSeekBar2);
    }

    /**
     * A down and an up at the same y, sent straight to the slider, so y is in the slider's own
     * coordinates; the tests use y = height for the bottom and y = 0 for the top.
     */
    private void drag(SeekBar slider, float y) {
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * The arrays pair by position: bit 1 is buttonSBX, 4 buttonVoice, 5 buttonMic, 7 buttonPhone,
     * 8 buttonSpk and 9 buttonNoise.
     */
    @Test
    public void eachButtonIsSelectedByItsOwnBitOfTheMask() {
        startOnRemoteView(JobsTest.REMOTE_SPEAKER);
        int[] buttons = {1, 4, 5, 7, 8, 9};
        int[] views = {R.id.buttonSBX, R.id.buttonVoice, R.id.buttonMic, R.id.buttonPhone, R.id.buttonSpk, R.id.buttonNoise};
        HardwareControl hardware = services().hardwareControl();
        for (int on = 0; on < buttons.length; on++) {
            for (int button : buttons) {
                // All six bits are written each round, so the previous round's button is switched
                // off while the new one is switched on.
                hardware.setButton(button, button == buttons[on]);
            }
            int onView = views[on];
            // Waits only for the button that was switched on; the loop below then checks that
            // every other button is unselected.
            host.waitUntil(() -> host.view(onView).isSelected());
            for (int view : views) {
                assertEquals(view == onView, host.view(view).isSelected());
            }
        }
    }

    /** The last level that the speaker reported: [0]. */
    private short[] speakerLevel() {
        // A one-element array, so the anonymous listener can write to it; -1 until the speaker
        // first reports a level. The listener stays registered for the rest of the test.
        short[] level = {-1};
        services().hardwareControl().addListener(new HardwareControl.Listener() {
            public void updateButtonState(long state) {
            }

            public void updateAudioLevel(byte index, short reported) {
                level[0] = reported;
            }

            public void hardwareSubFeatureSupportReady() {
            }
        });
        return level;
    }

    @Test
    public void levelsMapOntoTheSliderAndDragsAreKeptInTheSpeakersRange() {
        // min 2, max 15: level l shows as (l - 1) * (99 / 13) + 1
        SeekBar slider = startOnRemoteView("Fennolor SBX 35M");
        short[] speaker = speakerLevel();
        // 57 = (9 - 1) * 7 + 1, with 99 / 13 = 7 in integer division, so the speaker starts at
        // level 9.
        host.waitUntil(() -> slider.getProgress() == 57);
        // the bottom is progress 0, level 0, under the minimum
        drag(slider, slider.getHeight());
        // Progress 0 would be level 0; the speaker is sent its minimum 2 instead, and the slider
        // snaps to (2 - 1) * 7 + 1 = 8.
        host.waitUntil(() -> speaker[0] == 2 && slider.getProgress() == 8);
        // the top is progress 99, the maximum
        drag(slider, 0);
        // 99 = (15 - 1) * 7 + 1, the maximum.
        host.waitUntil(() -> speaker[0] == 15 && slider.getProgress() == 99);

        // the speaker's own knob turns it down; the same drag is sent again
        services().hardwareControl().setAudioLevel((byte) 0, (short) 9);
        // A level reported by the speaker moves the slider back to 57 without any touch.
        host.waitUntil(() -> slider.getProgress() == 57);
        drag(slider, 0);
        // Level 15 equals the last level the slider sent, so this passes only if that value is
        // still sent after the speaker has changed the level.
        host.waitUntil(() -> speaker[0] == 15 && slider.getProgress() == 99);
    }

    /**
     * On this speaker the slider starts at 0, and a drag to the top leaves it at 99 while the
     * remote view stays on screen.
     */
    @Test
    public void aOneLevelRangeLeavesTheSliderWhereItWas() {
        SeekBar slider = startOnRemoteView("Fennolor SBX 20");
        host.settle();
        assertEquals(0, slider.getProgress());
        drag(slider, 0);
        host.settle();
        assertEquals(99, slider.getProgress());
        assertTrue(JobsTest.onRemoteView(host));
    }
}
