package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): the level of one
 * audio control, by its index in the control list.
 */
public class GetAudioLevelCallback {
    private final byte mIndex;
    private final short mLevel;

    public GetAudioLevelCallback(byte index, short level) {
        mIndex = index;
        mLevel = level;
    }

    public byte index() {
        return mIndex;
    }

    public short level() {
        return mLevel;
    }
}
