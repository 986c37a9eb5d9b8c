package com.fennolor.lib.utility;

/**
 * Stand-in for the maker's utility library (not served by any registry): this build is not an
 * official release build.
 */
public final class CtUtilityBuildConstants {
    public static final boolean IS_OFFICIAL_BUILD = false;

    private CtUtilityBuildConstants() {
    }
}
