package com.zalveto.bili;

import java.util.Locale;

/**
 * Formats a play time for the player's time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; a negative time gives "0:00".
     *
     * @param millis the time in milliseconds
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
