package com.fennolor.central.remote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.fennolor.central.remote.device.ProfileSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The host's part: a new process of the app on a phone whose Bluetooth is on, with its A2DP
 * service, and the stand-in speakers that it connects.
 */
public final class Phone {
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothA2dp mA2dp = Shadow.newInstanceOf(BluetoothA2dp.class);

    public Phone() throws ReflectiveOperationException {
        // Robolectric keeps the app's static fields from test to test: start a new process
        setStatic(AppServices.class, "sInstance", null);
        setStatic(ProfileSettings.class, "NumSpkProfiles", 0);
        setStatic(ProfileSettings.class, "NumMicProfiles", 0);
        setStatic(ProfileSettings.class, "mSBXBtnEnable", false);
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.A2DP, mA2dp);
    }

    /** Bonds the device of that name and connects it over A2DP, with A2DP audio on. */
    public BluetoothDevice connect(String name, String address) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(device));
        a2dp().addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        audioManager().setBluetoothA2dpOn(true);
        return device;
    }

    public BluetoothDevice connect(String name) {
        return connect(name, "00:11:22:33:44:55");
    }

    public void disconnect(BluetoothDevice device) {
        a2dp().removeDevice(device);
        shadowOf(mAdapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        audioManager().setBluetoothA2dpOn(false);
    }

    private ShadowBluetoothA2dp a2dp() {
        return Shadow.extract(mA2dp);
    }

    private static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
