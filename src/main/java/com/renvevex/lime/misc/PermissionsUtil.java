/*
 * Static helpers for runtime permission state, with no shared fields. Each check method asks
 * ActivityCompat whether one manifest permission is currently granted to the context's app, and
 * checkCameraMicrophonePermissions combines two of them. verifyPermissions and
 * getGrantedPermissions read the parallel permission and result arrays returned from a permission
 * request.
 */
package com.renvevex.lime.misc;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    public static boolean checkCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkMicrophonePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkReadContactsPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraMicrophonePermissions(Context context) {
        // Short-circuits, so the microphone check is skipped when the camera check is denied.
        return checkCameraPermission(context) && checkMicrophonePermission(context);
    }

    public static boolean checkStoragePermissions(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkNotificationPermissions(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only for a non-empty array whose entries are all granted; for example,
     * {GRANTED, DENIED} returns false at the second element.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked...
        if (grantResults.length < 1) {
            // An empty array counts as not granted rather than as vacuously all granted.
            return false;
        }
        // Verify all result codes
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs results with permissions by index; for example, {CAMERA, RECORD_AUDIO} with {GRANTED,
     * DENIED} yields [CAMERA].
     */
    public static List<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
        List<String> grantedPerms = new ArrayList<>();
        // At least one result must be checked...
        if (grantResults.length < 1) {
            return grantedPerms;
        }
        // Collect the permissions whose result is granted
        for (int i=0; i<grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                try {
                    grantedPerms.add(permissions[i]);
                } catch (IndexOutOfBoundsException ioob) {
                    ioob.printStackTrace();
                }
            }
        }
        return grantedPerms;
    }
}
