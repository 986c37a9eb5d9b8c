package com.fennolor.lib.utility;

import android.util.Log;

/**
 * Stand-in for the maker's utility library (not served by any registry): the logger writes to
 * Android's Log.
 */
public final class CtUtilityLogger {
    private CtUtilityLogger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
