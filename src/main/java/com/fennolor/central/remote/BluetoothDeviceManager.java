/*
 * Follows two things from Android's Bluetooth: the A2DP profile proxy, which the constructor asks
 * for and which arrives later through a callback, and ACTION_FOUND scan broadcasts, each wrapped
 * as an app BluetoothDevice and handed to every registered listener with its bonded state.
 * getConnectedMediaDevice reads the first A2DP-connected device from that proxy, so it returns
 * null until the proxy has connected, and again after the service disconnects. Listeners are held
 * in a set until cleanupListeners, which logs any still registered and then clears them.
 */
package com.fennolor.central.remote;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The connected devices as Android's Bluetooth reports them, and the devices that a scan finds.
 */
public class BluetoothDeviceManager {

    /**
     * Of these callbacks, this class itself calls only onDeviceFound, from the scan receiver in
     * the constructor.
     */
    public interface Listener {
        void onDeviceListChanged();

        /** A scan found the device; alreadyPaired tells whether it is bonded. */
        void onDeviceFound(BluetoothDevice btDevice, boolean alreadyPaired);

        void onDeviceNameChanged(BluetoothDevice deviceChanged);

        void onSelectionChanged();

        void onScanningStatusChanged(boolean isStarted);

        void onEnableChanged();
    }

    private static final String TAG = "BluetoothDeviceManager";

    /**
     * A set, so a listener added twice is held once and removing one that is absent does nothing.
     */
    private final HashSet<Listener> mListeners = new HashSet<Listener>();
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected;
     * getConnectedMediaDevice checks for null before each use.
     */
    private BluetoothA2dp mA2dp = null;

    public BluetoothDeviceManager(Context context) {
        // Null on hardware without Bluetooth; then no proxy is asked for and mA2dp stays null, but
        // the scan receiver below is still registered.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // The proxy is delivered asynchronously, so right after the constructor returns the
            // connected media device is still null.
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mA2dp = (BluetoothA2dp) proxy;
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }

        // The filter admits only ACTION_FOUND, so every intent reaching onReceive is one scan
        // result.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                android.bluetooth.BluetoothDevice found =
                        intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                // An intent without the device extra is skipped and no listener hears of it.
                if (found != null) {
                    CtUtilityLogger.d(TAG, "device found: " + found.getAddress());
                    boolean alreadyPaired = found.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED;
                    // Iterates over a copy, so a listener may add or remove listeners from inside
                    // its callback without breaking the loop.
                    for (Listener listener : new LinkedList<Listener>(mListeners)) {
                        // Each listener gets its own wrapper; wrappers of one device are equal,
                        // since equality goes by address.
                        listener.onDeviceFound(new BluetoothDevice(found), alreadyPaired);
                    }
                }
            }
        }, new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_FOUND));
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        // Leftovers are logged before the clear, so a part that never unregistered still shows in
        // the log.
        ListenersChecker.check(TAG, mListeners);
        mListeners.clear();
    }

    /** The device connected over A2DP, or null. */
    public BluetoothDevice getConnectedMediaDevice() {
        List<android.bluetooth.BluetoothDevice> connected = mA2dp == null ? null : mA2dp.getConnectedDevices();
        // With several A2DP devices connected, only the first in the proxy's list is returned; an
        // empty list gives null, as does a missing proxy.
        return (connected == null || connected.isEmpty()) ? null : new BluetoothDevice(connected.get(0));
    }

    /** A2DP is the only profile that the app follows, so the connected device is the media one. */
    public BluetoothDevice getConnectedDevice() {
        return getConnectedMediaDevice();
    }
}
