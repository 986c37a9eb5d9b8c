package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): the speaker's
 * hardware button mask, bit n-1 for button n.
 */
public class GetHardwareButtonCallback {
    private final long mState;

    public GetHardwareButtonCallback(long state) {
        mState = state;
    }

    public long state() {
        return mState;
    }
}
