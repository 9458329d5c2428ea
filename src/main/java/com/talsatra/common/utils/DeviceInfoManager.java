package com.talsatra.common.utils;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class is used as a wrapper of static methods to provide the caller with
 * information about the device.
 */
public class DeviceInfoManager {
    private static final String PLATFORM_ANDROID = "ANDROID";

    // Yes we use single quotes in the date format string. They get stripped out.
    private static final SimpleDateFormat mWithTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * Same pattern as mWithTZ, but its zone is forced to UTC below, so Z prints "+0000".
     */
    private static final SimpleDateFormat mUtcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    static {
        mUtcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static DeviceInfoManager mInstance;

    private DeviceInfoManager() { }

    /**
     * Get's the singular instance of Device info manager.
     * @return the instance.
     */
    public static DeviceInfoManager getInstance() {
        // Returns null until initialize() has run.
        return mInstance;
    }

    /**
     * Initialises the singular instance of Device info manager.
     */
    public static void initialize() {
        // Repeated calls keep the first instance.
        if (mInstance == null) {
            mInstance = new DeviceInfoManager();
        }
    }

    public static String getDateAndTimeWithTZ() {
        return mWithTZ.format(new Date());
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getPlatform() {
        return PLATFORM_ANDROID;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getApplicationVersion() {
        // Stays empty if the package lookup fails.
        String version = "";
        try {
            PackageInfo pinfo = BaseTalsaTraApplication.getContext().getPackageManager().getPackageInfo(BaseTalsaTraApplication.getContext().getPackageName(), 0);
            version = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getLocale() {
        Configuration config = BaseTalsaTraApplication.getContext().getResources().getConfiguration();
        return config.locale.toString();
    }

    /**
     * Computes a unique way of getting a device ID in case `Settings.Secure.ANDROID_ID` is not available.
     * @return The unique device ID.
     */
    private static String getUniquePsuedoID() {
        // "35" followed by seven digits, each the length of a Build field mod 10. For example, a
        // 12-character BOARD contributes "2". Assumes at least one supported ABI.
        @SuppressWarnings("SpellCheckingInspection")
        String devIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.SUPPORTED_ABIS[0].length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial;
        try {
            // SERIAL is read by reflection. If the field is absent, null or inaccessible, the
            // catch below is used.
            serial = Objects.requireNonNull(Build.class.getField("SERIAL").get(null)).toString();

            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // fixed fallback value in place of the serial's hash
            return new UUID(devIDShort.hashCode(), -905839116).toString();
        }
    }

    /**
     * Fetches the ID is supplied by the build.
     * @return the android ID.
     */
    @SuppressLint("HardwareIds")
    private static String getAndroidId() {
        return Settings.Secure.getString(BaseTalsaTraApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the Android ID if available, otherwise a computed ID.
     *
     * @return
     *  The android ID if that's available, or the computed ID.
     */
    @SuppressWarnings("JavaDoc")
    public static String getUniqueDeviceId() {
        String androidId = getAndroidId();

        // A null or empty ANDROID_ID falls back to the computed ID.
        return TextUtils.isEmpty(androidId) ? getUniquePsuedoID() : androidId;
    }
}
