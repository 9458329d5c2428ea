/*
 * Static checks of whether runtime permissions are granted to the given context, plus helpers that
 * read the result arrays of a permission request. Checks for permissions that only exist from a
 * certain API level return true on older devices, where those permissions are not requested at
 * runtime.
 */
package com.renvevex.lime.hlsdk.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    /**
     * Request code of the in-call screen's Bluetooth permission request.
     */
    public static final int PERMISSIONS_REQUEST_SCREEN = 7;

    // methods
    public static boolean checkCameraPermission(Context context) {
        // Anything but PERMISSION_GRANTED gives false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

     public static boolean checkMicrophonePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraMicrophonePermissions(Context context) {
        return checkCameraPermission(context) &&
                checkMicrophonePermission(context);
    }

    /**
     * Check if we have Bluetooth Connect permissions in required API versions.
     */
    public static boolean checkBluetoothConnectPermission(Context context) {
        // BLUETOOTH_CONNECT exists only from API 31, so older devices are treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkStoragePermissions(Context context) {
        // WRITE_EXTERNAL_STORAGE is checked on every API level, with no version guard.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkReadPhoneStatePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkNotificationPermissions(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that this returns
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * An empty result array, which the platform delivers when a request is cancelled, counts as
     * not granted; otherwise every entry must be granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1)
            return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;

    }

    /**
     * Make a list of all permissions that were granted
     * @param permissionTypes     String array of permission types
     * @param grantedPermissions  Array that stores the permission results
     * @return A list of the permissions that were granted
     */
    public static List<String> getGrantedPermissions(String[] permissionTypes, int[] grantedPermissions) {
        List<String> permissions = new ArrayList<>();
        if (grantedPermissions.length < 1)
            return permissions;

        // Names and results are matched by index: names {CAMERA, RECORD_AUDIO} with results
        // {granted, denied} give [CAMERA].
        for (int i = 0; i < grantedPermissions.length; i++) {
            if (grantedPermissions[i] == PackageManager.PERMISSION_GRANTED) {
                // If the names array is shorter than the results, the array index error is caught
                // and printed, and that grant is skipped.
                try {
                    permissions.add(permissionTypes[i]);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return permissions;
    }

    public static boolean checkGPSAccuratePermission(Context context) {
        // Only a fine-location grant passes; a coarse-only grant gives false here.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkGPSCoursePermission(Context context) {
        //for network location
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
