package com.cynelor.laguratihpurwasih;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
