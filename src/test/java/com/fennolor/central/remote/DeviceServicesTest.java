/*
 * Drives DeviceServices, reached through the AppServices singleton, against speakers connected by
 * name on a fresh Phone made before each test. The first test fires device events by hand with
 * doSupportedDeviceCheck and shows that the active device moves only on readiness and on a later
 * check after disconnection. The second simulates errors and checks which flags each one sets and
 * which single call clears each flag. The third runs the whole app through Host to see RFComm
 * failures retried on their own, and the count of retries outlasting the recreation of
 * RemoteActivity.
 */
package com.fennolor.central.remote;

import static com.fennolor.central.remote.JobsTest.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.mobile.RemoteActivity;
import com.fennolor.lib.utility.CtUtilityErrorSim.SIMULATED_ERROR_EVENT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How device events move the active device and the flags, and the automatic RFComm retry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private Phone phone;

    @Before
    public void newProcess() throws Exception {
        phone = new Phone();
    }

    /**
     * init runs before any speaker is connected, so the services start with no active device.
     */
    @Test
    public void onlyReadinessAndDisconnectionMoveTheActiveDevice() {
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        DeviceServices services = services();
        assertNull(services.getActiveDevice());

        BluetoothDevice speaker = phone.connect(JobsTest.REMOTE_SPEAKER);
        List<String> heard = new ArrayList<String>();
        // Each event is recorded with " active" appended when an active device exists at that
        // moment, which shows the active device is still absent on Connected and first present on
        // DeviceReady.
        services.addListener(event -> heard.add(event + (services.getActiveDevice() != null ? " active" : "")));
        services.doSupportedDeviceCheck();
        assertEquals(List.of("eDeviceEvent_Connected", "eDeviceEvent_DeviceReady active"), heard);
        assertTrue(services.isActiveDeviceMediaDevice());

        // Disconnecting alone keeps the active device; only its media-device flag drops.
        phone.disconnect(speaker);
        assertNotNull(services.getActiveDevice());
        assertFalse(services.isActiveDeviceMediaDevice());
        services.doSupportedDeviceCheck();
        // The next check is what finally clears the active device.
        assertNull(services.getActiveDevice());
    }

    /**
     * CONTROL_STATE_ERROR sets neither flag; CONTROL_REVOKE and RFCOMM_CONNECT_FAILURE each set
     * their own, and DEVICE_HANG clears neither. requestControl then resets only the revoke flag,
     * and setRfcommFailed(false) only the RFComm one.
     */
    @Test
    public void revokeAndRfcommFailureSetFlagsThatOnlyTheirClearersReset() {
        phone.connect(JobsTest.REMOTE_SPEAKER);
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        DeviceServices services = services();

        services.simulateError(SIMULATED_ERROR_EVENT.CONTROL_STATE_ERROR);
        assertFalse(services.hasRfcommFailed() || services.isControlRevoked());

        services.simulateError(SIMULATED_ERROR_EVENT.CONTROL_REVOKE);
        services.simulateError(SIMULATED_ERROR_EVENT.RFCOMM_CONNECT_FAILURE);
        services.simulateError(SIMULATED_ERROR_EVENT.DEVICE_HANG);
        assertTrue(services.isControlRevoked() && services.hasRfcommFailed());
        services.requestControl();
        assertFalse(services.isControlRevoked());
        assertTrue(services.hasRfcommFailed());
        services.setRfcommFailed(false);
        assertFalse(services.hasRfcommFailed());
    }

    /**
     * Each of the two failures below is retried without the user: the progress shows, the retry
     * button stays hidden, control comes back and the flag is reset. A third failure, in a
     * RemoteActivity rebuilt from saved state, is left for the user, with the retry button visible
     * and the progress invisible.
     */
    @Test
    public void rfcommFailuresAreRetriedTwiceEvenAcrossRecreation() {
        phone.connect(JobsTest.REMOTE_SPEAKER);
        Host host = new Host();
        host.start();
        host.waitUntil(() -> JobsTest.onRemoteView(host));

        for (SIMULATED_ERROR_EVENT failure : new SIMULATED_ERROR_EVENT[] {
                SIMULATED_ERROR_EVENT.RFCOMM_CONNECT_FAILURE, SIMULATED_ERROR_EVENT.CONTROL_STATE_ERROR}) {
            services().simulateError(failure);
            host.waitUntil(() -> host.shown(R.id.rfcommProgress));
            assertFalse(host.shown(R.id.btn_rfcomm));
            host.waitUntil(services()::isInControl);
            // Waits for a still screen, so the next simulated failure does not land while the
            // earlier retry is still running.
            host.settle();
            assertFalse(services().hasRfcommFailed());
        }

        Bundle saved = new Bundle();
        // The activity is torn down with its state saved and rebuilt directly, so the retry count
        // that stops the third retry is not reset by recreating the activity.
        host.controller().pause().saveInstanceState(saved).stop().destroy();
        RemoteActivity again = Robolectric.buildActivity(RemoteActivity.class).setup(saved).get();
        services().simulateError(SIMULATED_ERROR_EVENT.RFCOMM_CONNECT_FAILURE);
        // A single idle rather than a wait, so the asserts see that no retry was started.
        host.idle();
        assertTrue(services().hasRfcommFailed() && services().isRFcommFailFromDeviceMainPage());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_rfcomm).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.rfcommProgress).getVisibility());
    }
}
