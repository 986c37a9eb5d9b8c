package com.fennolor.central.remote;

/**
 * The app's view of a Bluetooth device: Android's device, with the names the app shows. Two
 * views are equal when they are of the same address.
 */
public class BluetoothDevice {
    private final android.bluetooth.BluetoothDevice mDevice;

    public BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        mDevice = device;
    }

    /** The name that the device broadcasts. */
    public String deviceBroadcastName() {
        return mDevice.getName();
    }

    /** The name that the user gave the device, or else the one that it broadcasts. */
    public String displayName() {
        String alias = mDevice.getAlias();
        return alias != null ? alias : deviceBroadcastName();
    }

    public android.bluetooth.BluetoothDevice getCtBluetoothDevice() {
        return mDevice;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BluetoothDevice
                && mDevice.getAddress().equals(((BluetoothDevice) other).mDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return mDevice.getAddress().hashCode();
    }
}
