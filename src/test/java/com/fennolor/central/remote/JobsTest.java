/*
 * Walks each user job through the app, with a fresh Phone made before every test and Host driving
 * the activities from the launcher, except where a test builds RemoteActivity directly to work
 * with saved state. Jobs cover the startup and no-device screens, supported speakers without the
 * remote, the remote view's controls, profiles and volume, error screens and retry, the outside
 * activities, recreation, scan results, cleanup, and direct calls on the device services. The
 * static helpers here are shared by DeviceServicesTest and FrontPanelTest.
 */
package com.fennolor.central.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.device.ProfileSettings;
import com.fennolor.central.remote.mobile.RemoteActivity;
import com.fennolor.lib.utility.CtUtilityErrorSim.SIMULATED_ERROR_EVENT;
import com.fennolor.logic.device.DeviceEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** One test for each job that a user does with the app (PROJECT.md, 1 to 16). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A name that SBCentralConfig lists both as supported and as having the remote.
     */
    static final String REMOTE_SPEAKER = "Fennolor SBX 12";

    private Phone phone;
    private final Host host = new Host();

    @Before
    public void newProcess() throws Exception {
        phone = new Phone();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Null until AppServices.init has run.
     */
    static DeviceServices services() {
        return AppServices.instance().deviceServices();
    }

    /**
     * Null when the current screen has no status view, as on the remote view or while waiting.
     */
    static String status(Host host) {
        TextView status = host.view(R.id.devicestatus);
        return status == null ? null : status.getText().toString();
    }

    /**
     * The remote view is taken to be up when RemoteActivity is current and its SBX button is
     * shown.
     */
    static boolean onRemoteView(Host host) {
        return host.current() instanceof RemoteActivity && host.shown(R.id.buttonSBX);
    }

    private void startOnRemoteView() {
        phone.connect(REMOTE_SPEAKER);
        host.start();
        host.waitUntil(() -> onRemoteView(host));
    }

    /**
     * Right after start RemoteActivity is already current but shows nothing, so the screen reads
     * "(waiting)" before the no-device message arrives.
     */
    @Test
    public void job1_startShowsProgressWhileLookingAndAnUnsupportedNameEndsOnNoSbx() {
        phone.connect("Some Headphones");
        host.start();
        assertTrue(host.current() instanceof RemoteActivity);
        assertNull(host.view(R.id.devicestatus));
        assertEquals("(waiting)", host.screen());
        host.waitUntil(() -> string(R.string.no_sbx_connected).equals(status(host)));
    }

    /**
     * No speaker is connected in this test.
     */
    @Test
    public void job2_noDeviceShowsTheNoDeviceScreen() {
        host.start();
        host.waitUntil(() -> string(R.string.no_sbx_connected).equals(status(host)));
        assertTrue(host.shown(R.id.btn_bt_onoff));
        assertTrue(host.shown(R.id.btn_sbcentral));
        assertTrue(host.shown(R.id.btn_rfcomm));
        assertTrue(((TextView) host.view(R.id.version_txt)).getText().toString().startsWith("Version 1.0"));
    }

    /**
     * At xhdpi, dimensions resolve to more pixels, and the test checks that the message and the
     * button text stay within their maximum sizes. The button's maximum height must equal one line
     * plus the top and bottom padding, within 1 px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void job2_onADenseScreenTheMessageAndButtonsKeepTheirSizesInPixels() {
        host.start();
        host.waitUntil(() -> string(R.string.no_sbx_connected).equals(status(host)));
        Resources resources = host.current().getResources();
        assertTrue(((TextView) host.view(R.id.devicestatus)).getTextSize() <= resources.getDimension(R.dimen.msg_size_max));
        Button bluetooth = host.view(R.id.btn_bt_onoff);
        assertTrue(bluetooth.getTextSize() <= resources.getDimension(R.dimen.red_btn_label_size_max));
        float padding = resources.getDimension(R.dimen.red_btn_top_bottom_padding);
        assertEquals(bluetooth.getLineHeight() + 2 * padding, bluetooth.getMaxHeight(), 1);
    }

    /**
     * The status is read straight after start, with no wait, so it must already be set once
     * start's idle has run.
     */
    @Test
    public void job3_supportedSpeakersWithoutTheRemoteSaySo() throws Exception {
        phone.connect("Fennolor SBX 10");
        host.start();
        assertEquals(string(R.string.remote_not_supported), status(host));

        // A fresh Phone and a second Host give the other speaker its own start; the message is
        // expected to name the speaker.
        phone = new Phone();
        phone.connect("Fennolor SBX 50");
        Host other = new Host();
        other.start();
        assertEquals("The remote is not supported on this Fennolor SBX 50.", status(other));
    }

    /**
     * The slider's 37 is level 4, by the (l - 1) * 12 + 1 mapping in job 6: (4 - 1) * 12 + 1 = 37.
     */
    @Test
    public void job4_remoteViewShowsTheSpeakersControlsAndProfiles() {
        startOnRemoteView();
        assertTrue(services().isInControl());
        for (int id : new int[] {R.id.buttonVoice, R.id.buttonPhone, R.id.buttonMic, R.id.buttonNoise,
                R.id.buttonSBX, R.id.buttonSpk, R.id.verticalSeekBar2}) {
            assertTrue(host.shown(id));
        }
        assertEquals(View.GONE, host.view(R.id.tv_megaphone_remote).getVisibility());
        host.waitUntil(() -> ((SeekBar) host.view(R.id.verticalSeekBar2)).getProgress() == 37);
        String[] names = {"Warm Sound", "SBX Default", "Voice Call", "Smart Volume", "Night Mode", "Voice FX"};
        int[] nameIds = {R.id.profile_name_1, R.id.profile_name_2, R.id.profile_name_3, R.id.profile_name_4,
                R.id.profile_name_5, R.id.profile_name_6};
        int[] iconIds = {R.id.profile_icon_1, R.id.profile_icon_2, R.id.profile_icon_3, R.id.profile_icon_4,
                R.id.profile_icon_5, R.id.profile_icon_6};
        int[] icons = {R.drawable.warm_sound, R.drawable.sbx_default, R.drawable.voice_call,
                R.drawable.smart_volume, R.drawable.night_mode, R.drawable.voice_fx};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) host.view(nameIds[i])).getText().toString());
            ImageView icon = host.view(iconIds[i]);
            // Compares the resource id that each icon's drawable was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * A click does not select the button by itself; the test waits until the speaker's reported
     * state turns it on, and then off again.
     */
    @Test
    public void job5_aTappedButtonFollowsTheStateTheSpeakerReports() {
        startOnRemoteView();
        View noise = host.view(R.id.buttonNoise);
        assertFalse(noise.isSelected());
        noise.performClick();
        host.waitUntil(noise::isSelected);
        noise.performClick();
        host.waitUntil(() -> !noise.isSelected());
    }

    @Test
    public void job6_theSliderAndTheFakeButtonsSetTheVolume() {
        startOnRemoteView();
        SeekBar slider = host.view(R.id.verticalSeekBar2);
        host.waitUntil(() -> slider.getProgress() == 37);

        // dragged to the top: level 8, shown as (8 - 1) * 12 + 1
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 0, 0));
        // The top of the slider sends level 8, shown as 85.
        host.waitUntil(() -> slider.getProgress() == 85);

        // the bottom fake button's middle is a quarter up the slider: level 2
        View bottom = host.view(R.id.fakeButtonBottom);
        int[] at = new int[2];
        bottom.getLocationOnScreen(at);
        // The middle of the fake button, taken from its position on screen.
        float y = at[1] + bottom.getHeight() / 2f;
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, y, 0));
        // 13 = (2 - 1) * 12 + 1, level 2.
        host.waitUntil(() -> slider.getProgress() == 13);
    }

    /**
     * Warm Sound starts selected; tapping SBX Default moves the selection and sets the cached
     * speaker profile to 2. Turning SBX off then swaps both profile images to the off selector.
     */
    @Test
    public void job7_aSpeakerProfileTapLoadsItAndSbxOffSwapsTheImages() {
        startOnRemoteView();
        ImageButton warm = host.view(R.id.prof_btn_1);
        ImageButton sbxDefault = host.view(R.id.prof_btn_2);
        host.waitUntil(warm::isSelected);
        sbxDefault.performClick();
        host.waitUntil(() -> sbxDefault.isSelected() && !warm.isSelected());
        assertEquals(2, services().profileSettings().getCachedActiveSpkProfile());

        host.view(R.id.buttonSBX).performClick();
        host.waitUntil(() -> shadowOf(warm.getDrawable()).getCreatedFromResId() == R.drawable.selector_profile_button_off);
        assertEquals(R.drawable.selector_profile_button_off, shadowOf(sbxDefault.getDrawable()).getCreatedFromResId());
    }

    /**
     * Tapping Voice FX moves the mic selection from Voice Call and caches mic profile 2. A pause
     * and resume then redraws the speaker side, which must still show Warm Sound.
     */
    @Test
    public void job8_aMicProfileTapLoadsIt() {
        startOnRemoteView();
        ImageButton voiceCall = host.view(R.id.prof_btn_3);
        ImageButton voiceFx = host.view(R.id.prof_btn_6);
        host.waitUntil(voiceCall::isSelected);
        voiceFx.performClick();
        host.waitUntil(() -> voiceFx.isSelected() && !voiceCall.isSelected());
        assertEquals(2, services().profileSettings().getCachedActiveMicProfile());

        // shown again, the speaker side keeps its own profile, not the mic's index
        host.controller().pause().resume();
        assertTrue(((ImageButton) host.view(R.id.prof_btn_1)).isSelected());
        assertFalse(((ImageButton) host.view(R.id.prof_btn_2)).isSelected());
    }

    /**
     * A revoke shows a message naming the speaker, with Retry shown and the Bluetooth button
     * invisible. A state error shows the could-not-connect message and then regains control on its
     * own, and settle lets that finish before the disconnect is simulated.
     */
    @Test
    public void job9_deviceEventsShowTheirScreens() {
        startOnRemoteView();
        services().simulateError(SIMULATED_ERROR_EVENT.CONTROL_REVOKE);
        host.waitUntil(() -> status(host) != null);
        assertEquals("Another app has taken control of " + REMOTE_SPEAKER + ". Tap Retry to take it back.",
                status(host));
        assertTrue(host.shown(R.id.btn_rfcomm));
        assertEquals(View.INVISIBLE, host.view(R.id.btn_bt_onoff).getVisibility());

        services().simulateError(SIMULATED_ERROR_EVENT.CONTROL_STATE_ERROR);
        host.waitUntil(() -> status(host).startsWith("Fennolor Remote could not connect to " + REMOTE_SPEAKER + "."));
        host.waitUntil(services()::isInControl);
        host.settle();

        services().simulateError(SIMULATED_ERROR_EVENT.DEVICE_DISCONNECTED);
        host.waitUntil(() -> string(R.string.msg_device_disconnected).equals(status(host)));
    }

    /**
     * The revoke drops control until Retry is clicked.
     */
    @Test
    public void job10_retryTakesControlBackAndRerunsTheScreen() {
        startOnRemoteView();
        services().simulateError(SIMULATED_ERROR_EVENT.CONTROL_REVOKE);
        host.waitUntil(() -> host.shown(R.id.btn_rfcomm));
        assertFalse(services().isInControl());

        host.view(R.id.btn_rfcomm).performClick();
        // Checked without any idle, so the click itself swaps Retry for the progress.
        assertTrue(host.shown(R.id.rfcommProgress));
        assertFalse(host.shown(R.id.btn_rfcomm));
        host.waitUntil(() -> onRemoteView(host));
        assertFalse(services().isControlRevoked());
        assertTrue(services().isInControl());
    }

    @Test
    public void job11_bluetoothButtonOpensTheSystemSettingsWithoutCentral() {
        host.start();
        host.tap(R.id.btn_bt_onoff);
        // The first intent sent outside the app carries the Bluetooth settings action.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.startedOutside().get(0).getAction());
    }

    @Test
    public void job12_centralButtonOpensTheStoreWhenCentralIsMissing() {
        host.start();
        host.tap(R.id.btn_sbcentral);
        // The store intent is recorded as an outside start, and a toast says Central is missing.
        assertEquals("market://details?id=com.fennolor.central", host.startedOutside().get(0).getDataString());
        assertEquals(string(R.string.central_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * RemoteActivity is built directly, without Host, so started intents stay queued for the
     * asserts to read. Rebuilding with the same speaker starts nothing; with a different speaker
     * at another address, rebuilding from the old state restarts the flow through StartupActivity.
     */
    @Test
    public void job13_savedStateKeepsTheDeviceAndADifferentOneRestarts() {
        android.bluetooth.BluetoothDevice speaker = phone.connect(REMOTE_SPEAKER, "00:11:22:33:44:55");
        ActivityController<RemoteActivity> first = Robolectric.buildActivity(RemoteActivity.class).setup();
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop().destroy();

        Robolectric.buildActivity(RemoteActivity.class).setup(saved).pause().stop().destroy();
        // Null means the rebuild with the same speaker started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        phone.disconnect(speaker);
        phone.connect("Fennolor SBX 35M", "00:11:22:33:44:66");
        // The check makes the services take up the new speaker before the activity is rebuilt from
        // the old state.
        services().doSupportedDeviceCheck();
        Robolectric.buildActivity(RemoteActivity.class).setup(saved);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void job14_aDeviceFoundInAScanBringsTheSpeakerBack() {
        startOnRemoteView();
        services().simulateError(SIMULATED_ERROR_EVENT.DEVICE_DISCONNECTED);
        host.waitUntil(() -> string(R.string.msg_device_disconnected).equals(status(host)));
        Activity before = host.current();

        Intent found = new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND);
        // The device that connect returns is sent as the scan result, and BluetoothDeviceManager's
        // receiver passes it on to its listeners.
        found.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, phone.connect(REMOTE_SPEAKER));
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        // A different activity instance must be current, so the remote view was rebuilt rather
        // than left in place.
        host.waitUntil(() -> host.current() != before && onRemoteView(host));
        assertNotNull(services().getActiveDevice());
    }

    @Test
    public void job15_leavingClearsTheListenersAndFinishingWithoutDeviceEndsTheProcess() {
        startOnRemoteView();
        List<DeviceEvent> heard = new ArrayList<DeviceEvent>();
        services().addListener(heard::add);
        // userLeaving drops the listeners, including the one added just above.
        host.controller().userLeaving();
        services().simulateError(SIMULATED_ERROR_EVENT.DEVICE_DISCONNECTED);
        host.idle();
        // Neither the test's listener nor the screen hears the disconnect, so the remote view
        // stays up.
        assertTrue(heard.isEmpty());
        assertTrue(onRemoteView(host));

        host.current().finish();
        host.controller().pause().stop().destroy();
        // Finishing and destroying the activity after the disconnect must kill the app's own
        // process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Calls the profile settings and the device services directly, with no activity. The expected
     * index list pins every speaker profile index reported after the listener is added, repeats
     * included, through the save, the restore and the mic load.
     */
    @Test
    public void job16_theCallsTheScreensDoNotUseWorkThroughTheStandIn() {
        phone.connect(REMOTE_SPEAKER);
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        DeviceServices services = services();
        ProfileSettings profiles = services.profileSettings();
        List<Integer> active = new ArrayList<Integer>();
        profiles.addSpkListener(new ProfileSettings.SpkListener() {
            public void spkProfileReady() {
            }

            public void updateSpkProfile(int index) {
                active.add(index);
            }

            public void updateSpkProfileImage() {
            }
        });
        profiles.saveSpkProfile(3);
        profiles.restoreSpkProfile(5);
        profiles.loadMicProfile(1);
        assertEquals(List.of(0, 3, 3, 5, 5), active);
        assertEquals(1, profiles.getCachedActiveMicProfile());
        assertTrue(profiles.isSpkProfileCustomizable(2) && profiles.isSpkProfileAutoSave(2));
        assertFalse(profiles.isSpkProfileUpdatable(3));
        assertTrue(profiles.isMicProfileAutoSave(2) && !profiles.isMicProfileUpdatable(2));
        assertEquals(7, profiles.getNumSpkProfiles());
        assertEquals(3, profiles.getSpkProfileCategoryCount());

        assertEquals(12487, services.getActiveDeviceId());
        assertTrue(services.isSBX12Device() && services.supportRemoteControl());
        assertFalse(services.supportRemoteBackPanelControl());

        List<DeviceEvent> heard = new ArrayList<DeviceEvent>();
        services.addListener(heard::add);
        // Checked without idling, so the hang event reaches listeners during the simulateError
        // call.
        services.simulateError(SIMULATED_ERROR_EVENT.DEVICE_HANG);
        assertEquals(List.of(DeviceEvent.eDeviceEvent_DeviceHang), heard);

        // cleanup drops both the profile settings and the active device.
        services.cleanup();
        assertNull(services.profileSettings());
        assertNull(services.getActiveDevice());
    }
}
