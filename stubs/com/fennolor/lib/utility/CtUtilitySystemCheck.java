package com.fennolor.lib.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * Stand-in for the maker's utility library (not served by any registry): screen size checks and
 * the app's build time.
 */
public final class CtUtilitySystemCheck {
    /** Smallest screen side, in dp, from which a screen counts as a tablet. */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private CtUtilitySystemCheck() {
    }

    public static boolean isTabletDimension(DisplayMetrics metrics) {
        int smallestSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return smallestSide / metrics.density >= TABLET_SMALLEST_WIDTH_DP;
    }

    /** The screen's width in inches over the two inches of a small phone's screen. */
    public static float getScaleComparedto2InchWidthPhone(DisplayMetrics metrics) {
        return metrics.widthPixels / metrics.xdpi / 2f;
    }

    /** When the installed build was made: the package's last update time. */
    public static long getAppBuildTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
