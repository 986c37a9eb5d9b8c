package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): the events that
 * the device control reports about the speaker.
 */
public enum DeviceEvent {
    eDeviceEvent_Connected,
    eDeviceEvent_DeviceReady,
    eDeviceEvent_DeviceSwitched,
    eDeviceEvent_Disconnected,
    eDeviceEvent_DeviceHang,
    eDeviceEvent_RFCommConnectFailure,
    eDeviceEvent_ControlStateError,
    eDeviceEvent_ControlRevoke
}
