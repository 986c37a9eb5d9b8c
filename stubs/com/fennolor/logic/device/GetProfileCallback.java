package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): the active
 * profile of the speaker (playback) or of the mic (recording).
 */
public class GetProfileCallback {
    public enum Type {
        Playback,
        Recording
    }

    private final Type mType;
    private final int mIndex;

    public GetProfileCallback(Type type, int index) {
        mType = type;
        mIndex = index;
    }

    public Type type() {
        return mType;
    }

    public int index() {
        return mIndex;
    }
}
