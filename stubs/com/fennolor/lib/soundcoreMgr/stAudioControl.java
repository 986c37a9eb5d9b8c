package com.fennolor.lib.soundcoreMgr;

/**
 * Stand-in for the maker's sound-core library (not served by any registry): one audio control of
 * the speaker, its type and level range.
 */
public class stAudioControl {
    private final int mType;
    private final int mMinLevel;
    private final int mMaxLevel;
    private final int mStepSize;

    public stAudioControl(int type, int minLevel, int maxLevel, int stepSize) {
        mType = type;
        mMinLevel = minLevel;
        mMaxLevel = maxLevel;
        mStepSize = stepSize;
    }

    public int getType() {
        return mType;
    }

    public int getMinLevel() {
        return mMinLevel;
    }

    public int getMaxLevel() {
        return mMaxLevel;
    }

    public int getStepSize() {
        return mStepSize;
    }
}
