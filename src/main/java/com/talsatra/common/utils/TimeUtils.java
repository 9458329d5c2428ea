/*
 * Formats millisecond durations as clock-style or day/hour/minute strings, rounds second counts up
 * to whole minutes, and reads the current epoch time. Each method is static and stateless; the
 * formatters split one duration with TimeUnit conversions and take each lower field modulo its
 * parent unit, so fields never overflow into each other.
 */
package com.talsatra.common.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    public static String getHMSFromDuration(long durationInMillis) {
        // Hours are not wrapped at 24, so 90,061,000 ms (25h 1m 1s) prints 25:01:01.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(durationInMillis),
            TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(durationInMillis) % TimeUnit.MINUTES.toSeconds(1));
    }

    public static String getMSFromDuration(long durationInMillis) {
        // Whole hours are dropped, so 3,725,000 ms (1h 2m 5s) prints 02:05.
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(durationInMillis) % TimeUnit.MINUTES.toSeconds(1));
    }

    public static String getMSFromDurationRoundUp(long durationInMillis) {
        // Adds a full second before truncating, so exact seconds also move up: 59,000 ms prints
        // 01:00 and 58,400 ms prints 00:59.
        durationInMillis += TimeUnit.SECONDS.toMillis(1);
        return getMSFromDuration(durationInMillis);
    }

    public static int getDurationInMinutesRoundUp(long durationInSeconds) {
        // The cast truncates to whole minutes; 130 s gives 2 plus a 10 s remainder, so the result
        // is 3, while 120 s stays 2.
        int minutes = (int) TimeUnit.SECONDS.toMinutes(durationInSeconds);
        // Round up when there is a partial minute left over
        if ((durationInSeconds % 60) != 0) {
            minutes++;
        }
        return minutes;
    }

    public static String getDHMFromDuration(long durationInMillis) {
        String formatString;
        // Under one full day the day field is omitted; seconds are always dropped, so 93,780,000
        // ms prints 1d 2hr 3min.
        if (TimeUnit.MILLISECONDS.toDays(durationInMillis) > 0) {
            // We have days
            formatString = String.format("%dd %dhr %dmin",
                TimeUnit.MILLISECONDS.toDays(durationInMillis),
                TimeUnit.MILLISECONDS.toHours(durationInMillis) % TimeUnit.DAYS.toHours(1),
                TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % TimeUnit.HOURS.toMinutes(1));
        } else {
            // Less than a day
            formatString = String.format("%dhr %dmin",
                TimeUnit.MILLISECONDS.toHours(durationInMillis),
                TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % TimeUnit.HOURS.toMinutes(1));
        }
        return formatString;
    }

    public static long getCurrentTime() {
        // Epoch milliseconds do not depend on zone, so this is the same instant
        // System.currentTimeMillis() gives.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }
}
