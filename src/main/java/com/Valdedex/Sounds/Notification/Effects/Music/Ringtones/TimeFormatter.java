package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats player positions and durations for the time views beside the seek bar.
 */
public class TimeFormatter {

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour, e.g. 65000 gives "1:05". Negative values
     * (the player's "unknown") show as "0:00".
     */
    public static String formatTime(int milliseconds) {
        int totalSeconds = Math.max(0, milliseconds) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
