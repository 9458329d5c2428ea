package com.talsatra.common.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.talsatra.common.BaseTalsaTraApplication;

import java.util.Calendar;

/**
 * This class provides utility methods to deal with dates.
 */
public class DateUtils {
    private final static String LOG_TAG = DateUtils.class.getSimpleName();

    /**
     * Both formats are built once, at class load, from the locale and the 12/24-hour setting.
     * Later changes to those settings are not reflected.
     */
    private static java.text.DateFormat mTimeFormat; // default based on locale
    private static java.text.DateFormat mDateFormat; // default based on locale

    static {
        try {
            Context ctx = BaseTalsaTraApplication.getContext();
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
            mDateFormat = android.text.format.DateFormat.getDateFormat(ctx);

        } catch (Exception ex) {
            // On failure the formats stay null.
            Log.e(LOG_TAG, "failed to get localized time settings, " + ex.getMessage());
        }
    }

    /**
     * Method that converts a date in milliseconds to time (with @timeFormat).
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the time of the date in milliseconds to time.
     */
    public static String toTimeStringLocalized(long dateMili) {
        //Get your local date
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(dateMili);

        // The formatter is shared and mutated on every call. This sets the device's default zone,
        // the same one Calendar.getInstance() uses.
        mTimeFormat.setTimeZone(time.getTimeZone());
        return mTimeFormat.format(time.getTime());
    }

    /**
     * Method that converts a date in milliseconds to date (with @dateFormat).
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the date in milliseconds to date.
     */
    public static String toDateStringLocalized(long dateMili) {
        //Get your local date
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(dateMili);

        mDateFormat.setTimeZone(time.getTimeZone());
        return mDateFormat.format(time.getTime());
    }

    /**
     * Method that converts a date in milliseconds to time and date (with @dateFormat).
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the time and date of the date in milliseconds to time.
     */
    public static String toDateTimeWithYearLocalized(long dateMili) {
        // HH is 24-hour whatever the user's setting. Month abbreviations follow the default
        // locale.
        String dateFormat = "d MMM yyyy, HH:mm";
        return formatDate(dateMili, dateFormat);
    }


    /**
     * Same as above but without the year, and with the month first.
     */
    public static String toDateTimeSortLocalized(long dateMili) {
        String dateFormat = "MMM d, HH:mm";
        return formatDate(dateMili, dateFormat);
    }

    /**
     * Method that converts a date in milliseconds to dd MMM yyyy.
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the the date in milliseconds to time in the following format: dd MMM yyyy.
     */
    public static String toStandardDateFormat(long dateMili) {
        String dateFormat = "dd MMM yyyy";
        return formatDate(dateMili, dateFormat);
    }

    /**
     * Method that converts a date in milliseconds to dd MMM.
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the the date in milliseconds to time in the following format: dd MMM.
     */
    public static String toShortDateFormat(long dateMili) {
        String dateFormat = "dd MMM";
        return formatDate(dateMili, dateFormat);
    }

    /**
     * The year is taken in the device's default zone, so near midnight on New Year it can differ
     * from the UTC year.
     */
    public static int getYearFromDate(long dateMiles) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(dateMiles);

        return dateCal.get(Calendar.YEAR);
    }

    /**
     * Method that converts a date in milliseconds to ddMMyyyy_HHmmss.
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the the date in milliseconds to time in the following format: ddMMyyyy_HHmmss.
     */
    public static String toDateTimeAsFileNamePart(long dateMili) {
        // The format has no separators or colons, so it is usable in file names. Because it is
        // day-first, sorting these strings does not give chronological order.
        String dateFormat = "ddMMyyyy_HHmmss";
        return formatDate(dateMili, dateFormat);
    }

    /**
     * Method that converts a date in milliseconds to the following format: HH:mm.
     *
     * @param dateMili the date in milliseconds to convert
     * @return a {@code String} containing the the date in milliseconds to time in the following format: HH:mm.
     */
    public static String toTimeLocalized(long dateMili) {
        // Always 24-hour, unlike toTimeStringLocalized, which follows the user's setting.
        String dateFormat = "HH:mm";
        return formatDate(dateMili, dateFormat);
    }

    /**
     * Pattern letters follow android.text.format.DateFormat. Output uses the device's default zone
     * and locale.
     */
    private static String formatDate(long dateMili, String dateFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMili);
        return DateFormat.format(dateFormat, cal.getTime()).toString();
    }
}
