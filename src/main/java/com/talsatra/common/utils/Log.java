/*
 * Wraps Android logging and Firebase Crashlytics behind static calls. The plain v/d/i/w overloads
 * print only while DEBUG is set. The overloads taking a long flag print only when
 * Logging.isLogEnabled finds that flag's bit in LOG_FLAGS. The error and remote variants also send
 * messages, exceptions and custom keys to Crashlytics, and the user-data methods copy the current
 * user's fields into Crashlytics keys so that later reports carry them.
 */
package com.talsatra.common.utils;

import android.os.Build;

import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

public class Log {

    /**
     * Compile-time switch checked by the tag-only overloads; the flag overloads ignore it and go
     * by LOG_FLAGS instead.
     */
    public static final boolean DEBUG = true;

    public static final String CRASHLYTICS_KEY_USER_NAME = "User_name";
    public static final String CRASHLYTICS_KEY_USER_EMAIL = "User_email";
    public static final String CRASHLYTICS_KEY_USER_TYPE = "User_Type";
    public static final String CRASHLYTICS_KEY_ORGANIZATION = "Organization";
    public static final String CRASHLYTICS_KEY_FIRMWARE = "Firmware";

    public static void v(String tag, String message) {
        if (DEBUG) {
            android.util.Log.v(tag, message);
        }
    }

    /**
     * @see Logging#LOG_FLAGS
     */
    public static void v(long flag, String tag, String message) {
        if (Logging.isLogEnabled(flag)) {
            android.util.Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            android.util.Log.d(tag, message);
        }
    }

    /**
     * @see Logging#LOG_FLAGS
     */
    public static void d(long flag, String tag, String message) {
        if (Logging.isLogEnabled(flag)) {
            android.util.Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG) {
            android.util.Log.i(tag, message);
        }
    }

    /**
     * @see Logging#LOG_FLAGS
     */
    public static void i(long flag, String tag, String message) {
        if (Logging.isLogEnabled(flag)) {
            android.util.Log.i(tag, message);
        }
    }

    /**
     * Unlike e, the Crashlytics breadcrumb here is also gated by DEBUG, so with DEBUG off a
     * warning leaves no trace anywhere.
     */
    public static void w(String tag, String message) {
        if (DEBUG) {
            android.util.Log.w(tag, message);
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            if (throwable == null) {
                android.util.Log.e(tag, message);
            } else {
                android.util.Log.e(tag, message, throwable);
            }
        }

        // This part runs regardless of DEBUG: the message is always added as a breadcrumb, a
        // non-null throwable is recorded as a non-fatal exception, and the firmware key is
        // refreshed from Build.DISPLAY on every call.
        FirebaseCrashlytics.getInstance().log(message);
        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_FIRMWARE, Build.DISPLAY);
    }

    /**
     * Sends the message to Crashlytics even with DEBUG off, but records no exception and leaves
     * the firmware key untouched.
     */
    public static void e(String tag, String message) {
        if (DEBUG) {
            android.util.Log.e(tag, message);
        }
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Joins the titles after the message with ", ", so "fail" with [A, B] prints "fail, A, B";
     * this variant is local-only and sends nothing to Crashlytics.
     */
    public static void e(String tag, String message, List<String> camerasTitles) {
        if (DEBUG) {
            StringBuilder log = new StringBuilder(message);
            for (String cameraName : camerasTitles) {
                log.append(", ");
                log.append(cameraName);
            }
            android.util.Log.e(tag, log.toString());
        }
    }

    /**
     * Reads the user from FBStateManager and does nothing when that returns null.
     */
    public static void setUserDataToCrashlytics() {
        GetUserDataResponse userData = FBStateManager.getInstance().getUserData();
        if (userData != null){
            setUserDataToCrashlytics(userData);
        }
    }

    public static void setUserDataToCrashlytics(GetUserDataResponse userData) {
        if (userData != null){
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userData.getUserId()));
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_USER_NAME, userData.getUserDisplayName());
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_USER_EMAIL, userData.getUserName());
            // A missing user type is stored as an empty string rather than null; otherwise the
            // enum constant's name is stored.
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_USER_TYPE, (userData.getUserType() == null)? "": userData.getUserType().name());
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_ORGANIZATION, userData.getOrganization());
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_FIRMWARE, Build.DISPLAY);
        }
    }

    private static void logFullInfo(final Serializable Json, String tag) {
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        d(tag, "printFullInfoForDebug: " + gson.toJson(Json));
    }

    public static void logRemote(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logRemoteAndLocal(String tag, String message) {
        // Writes at info level without checking DEBUG, so these messages reach logcat even when
        // the plain overloads are silenced.
        android.util.Log.i(tag, message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logRemoteAndLocal(long logFlag, String tag, String message) {
        if (Logging.isLogEnabled(logFlag)) {
            logRemoteAndLocal(tag, message);
        }
                }

    public static void printFullInfoForDebug(final Serializable Json, String tag) {
    }

    public static final class Logging {

        public static final String TAG_CAMERA = "Camera";
        public static final String TAG_JOB_TRACKING = "JobTracking";
        public static final String TAG_LIFECYCLE = "LifeCycle";
        public static final String TAG_REST = "Rest";
        public static final String TAG_CHAT = "Chat";
        public static final String TAG_OPEN_TALK = "Open Talk";
        public static final String TAG_AR = "AR#";
        public static final String TAG_SENSORS = "Sensors";
//-----------------------------------------------------------------------------------------------------------
/*
    To enable additional log - Add the relevant flag to the LOG_FLAGS field.
    Should correspond to the appropriate TAG_* field above.
*/
        public static final long LOG_FLAG_NONE = 0;
        /**
         * Each flag is a single bit so several can be combined with | into LOG_FLAGS; a new flag
         * needs an unused shift to stay distinct.
         */
        public static final long LOG_FLAG_GENERAL = 1 << 0;
        public static final long LOG_FLAG_LIFECYCLE = 1 << 1;
        public static final long LOG_FLAG_REST = 1 << 2;
        public static final long LOG_FLAG_QB = 1 << 3;
        public static final long LOG_FLAG_OPEN_TALK = 1 << 4;
        public static final long LOG_FLAG_AR = 1 << 5;
        public static final long LOG_FLAG_SENSORS = 1 << 6;
        public static final long LOG_FLAG_ALL = 0xFFFF_FFFF_FFFF_FFFFL;
        /**
         * Only GENERAL is enabled, so flag overloads passing REST, AR or any other single category
         * stay silent.
         */
        public static final long LOG_FLAGS = LOG_FLAG_GENERAL;

        public static boolean isLogEnabled(long flag) {
            // Tests for any shared bit: with LOG_FLAGS = 1, flag 4 (REST) gives 1 & 4 = 0 and is
            // off, flag 5 (GENERAL | REST) gives 1 and is on, and LOG_FLAG_NONE is never on.
            return (LOG_FLAGS & flag) > 0;
        }
    }
}
