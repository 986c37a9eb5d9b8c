package com.fennolor.logic.bluetoothcontrol;

import android.content.Context;

/**
 * Stand-in for the maker's Bluetooth control app logic (not served by any registry): one per
 * process, it keeps the application context that it is initialised with.
 */
public final class CtBluetoothControlAppLogic {
    private static CtBluetoothControlAppLogic sInstance;

    private Context mContext;

    private CtBluetoothControlAppLogic() {
    }

    public static synchronized CtBluetoothControlAppLogic instance() {
        if (sInstance == null) {
            sInstance = new CtBluetoothControlAppLogic();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }
}
