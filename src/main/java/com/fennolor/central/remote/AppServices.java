package com.fennolor.central.remote;

import android.content.Context;

import com.fennolor.central.remote.device.DeviceServices;

/**
 * The app's parts that live as long as the process: the Bluetooth device manager and the device
 * services, built once by the first init.
 */
public class AppServices {
    private static AppServices sInstance = null;

    private BluetoothDeviceManager mDeviceManager = null;
    private DeviceServices mDeviceServices = null;

    public static synchronized AppServices instance() {
        if (sInstance == null) {
            sInstance = new AppServices();
        }
        return sInstance;
    }

    /**
     * Builds the parts on the first call only. The device manager comes first, since the device
     * services ask it for the connected media device while they are built.
     */
    public synchronized void init(Context context) {
        if (mDeviceServices == null) {
            mDeviceManager = new BluetoothDeviceManager(context);
            mDeviceServices = new DeviceServices(context);
        }
    }

    public DeviceServices deviceServices() {
        return mDeviceServices;
    }

    public BluetoothDeviceManager deviceManager() {
        return mDeviceManager;
    }

    /** Clears the app-wide listeners: the device services' and the device manager's. */
    public void cleanupListeners() {
        mDeviceServices.cleanupListeners();
        mDeviceManager.cleanupListeners();
    }
}
