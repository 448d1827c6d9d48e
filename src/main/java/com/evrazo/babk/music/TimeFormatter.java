package com.evrazo.babk.music;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Minutes and two-digit seconds, e.g. 65000 gives "1:05"; minutes are not split into hours.
     */
    public static String format(int millis) {
        // Integer division drops the partial second: 59999 gives "0:59".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
