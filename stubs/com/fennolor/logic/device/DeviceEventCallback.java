package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): a device event,
 * sent to the device control's observers.
 */
public class DeviceEventCallback {
    private final DeviceEvent mEvent;

    public DeviceEventCallback(DeviceEvent event) {
        mEvent = event;
    }

    public DeviceEvent event() {
        return mEvent;
    }
}
