package com.fennolor.lib.soundcoreMgr;

/**
 * Stand-in for the maker's sound-core library (not served by any registry): one profile of the
 * speaker, its type and subtype and what may be done with it.
 */
public class stProfileInfo {
    private final byte mType;
    private final byte mSubType;
    private final boolean mUpdatable;
    private final boolean mCustomizable;
    private final boolean mAutoSave;

    public stProfileInfo(byte type, byte subType, boolean updatable, boolean customizable, boolean autoSave) {
        mType = type;
        mSubType = subType;
        mUpdatable = updatable;
        mCustomizable = customizable;
        mAutoSave = autoSave;
    }

    public byte getType() {
        return mType;
    }

    public byte getSubType() {
        return mSubType;
    }

    public boolean isUpdatable() {
        return mUpdatable;
    }

    public boolean isCustomizable() {
        return mCustomizable;
    }

    public boolean isAutoSave() {
        return mAutoSave;
    }
}
