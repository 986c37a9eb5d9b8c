package com.fennolor.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's utility library (not served by any registry): formats a time in
 * milliseconds with a date pattern.
 */
public final class CtUtilityTime {
    private CtUtilityTime() {
    }

    public static String getDateTimeString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }
}
