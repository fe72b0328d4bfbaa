/*
 * Turns millisecond positions into clock text with US digits in every locale.
 */
package com.caldarix.syakir.hosting_web;

import java.util.Locale;

public class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative times read "0:00". */
    public static String format(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        // For 3,725,000 ms there are 3725 seconds, which give 1 hour, 2 minutes and 5 seconds,
        // printed as "1:02:05".
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
