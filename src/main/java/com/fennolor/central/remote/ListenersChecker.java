package com.fennolor.central.remote;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Collection;

/**
 * Cleanup-time check: logs each listener that is still registered, so that a part that forgot to
 * unregister shows in the log.
 */
public final class ListenersChecker {
    private ListenersChecker() {
    }

    public static void check(String tag, Collection<?> listeners) {
        for (Object listener : listeners) {
            CtUtilityLogger.i(tag, "listener left behind: " + listener);
        }
    }
}
