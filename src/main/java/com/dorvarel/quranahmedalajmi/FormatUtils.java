/*
 * Static helpers that turn milliseconds, seconds and byte counts into display strings. Times use a
 * fixed US locale, and byte counts use the platform's short file size form.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte counts as the player and the download status show them.
 */
final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    static String formatMillis(int millis) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes are taken modulo 60 because whole hours get their own field: 3725 s gives 1 h,
        // 62 % 60 = 2 min and 5 s.
        int minutes = seconds / 60 % 60;
        // The hour field and its colon appear only from one hour up; below that, minutes are not
        // zero-padded.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * format takes the bytes done and the total, both as sizes such as "1.2 MB".
     */
    static String formatDownloadProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress), Formatter.formatShortFileSize(context, total));
    }

    static String formatDownloadedBytes(Context context, long progress, String format) {
        // format receives just the one size, for when there is no total to show.
        return String.format(format, Formatter.formatShortFileSize(context, progress));
    }

    /**
     * A byte count for a ProgressBar, which takes an int.
     */
    static int toProgressValue(long bytes) {
        // Counts above Integer.MAX_VALUE are capped there instead of wrapping to a negative int.
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }
}
