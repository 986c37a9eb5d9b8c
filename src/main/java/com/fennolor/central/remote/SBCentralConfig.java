package com.fennolor.central.remote;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings on the speakers it serves, by broadcast name, and on which of them have a
 * firmware with the remote.
 */
public class SBCentralConfig {
    private static final List<String> SUPPORTED_DEVICES = Arrays.asList(
            "Fennolor SBX 10", "Fennolor SBX 12", "Fennolor SBX 20", "Fennolor SBX 35M", "Fennolor SBX 50");
    private static final List<String> REMOTE_SUPPORTED_DEVICES = Arrays.asList(
            "Fennolor SBX 12", "Fennolor SBX 20", "Fennolor SBX 35M", "Fennolor SBX 50");

    private static SBCentralConfig sInstance = null;

    public static synchronized SBCentralConfig instance() {
        if (sInstance == null) {
            sInstance = new SBCentralConfig();
        }
        return sInstance;
    }

    public boolean isDeviceSupported(String broadcastName) {
        return SUPPORTED_DEVICES.contains(broadcastName);
    }

    public boolean isSBAxxRemoteSupported(String broadcastName) {
        return REMOTE_SUPPORTED_DEVICES.contains(broadcastName);
    }
}
