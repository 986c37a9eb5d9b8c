package com.fennolor.logic.device;

/**
 * Stand-in for the maker's device-control library (not served by any registry): the profile list
 * of one side has been read from the speaker.
 */
public class ProfileReadyCallback {
    public enum Type {
        Playback,
        Recording
    }

    private final Type mType;

    public ProfileReadyCallback(Type type) {
        mType = type;
    }

    public Type type() {
        return mType;
    }
}
