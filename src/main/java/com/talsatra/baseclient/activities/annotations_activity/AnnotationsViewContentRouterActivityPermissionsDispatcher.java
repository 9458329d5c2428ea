/*
 * Gates three actions of AnnotationsViewContentRouterActivity behind runtime permissions:
 * location, camera and external storage. Each ...WithPermissionCheck method calls the activity's
 * matching method at once when the permission is already held, and otherwise asks the system. The
 * activity must then pass the outcome to onRequestPermissionsResult, which runs the action on
 * grant or the matching denial callback on refusal. No state is kept between request and result,
 * so the request code alone tells which action to resume.
 */
package com.talsatra.baseclient.activities.annotations_activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AnnotationsViewContentRouterActivityPermissionsDispatcher {
    /**
     * Request codes 0, 1 and 2 must stay distinct, because onRequestPermissionsResult tells the
     * three flows apart only by this value.
     */
    private static final int REQUEST_ASKFORLOCATIONPERMISSION = 2;

    private static final int REQUEST_ASKFORCAMERAPERMISSION = 0;

    private static final int REQUEST_ASKFOREXTERNALSTORAGEPERMISSION = 1;

    /**
     * Each array holds the single permission checked and requested for its flow, and location asks
     * only for coarse access.
     */
    private static final String[] PERMISSION_ASKFORLOCATIONPERMISSION = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};

    private static final String[] PERMISSION_ASKFORCAMERAPERMISSION = new String[]{"android.permission.CAMERA"};

    private static final String[] PERMISSION_ASKFOREXTERNALSTORAGEPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private AnnotationsViewContentRouterActivityPermissionsDispatcher() {
    }

    static void askForLocationPermissionWithPermissionCheck(AnnotationsViewContentRouterActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION)) {
            target.askForLocationPermission();
        } else {
            // The request is made on the activity, so the result arrives in the activity's
            // onRequestPermissionsResult, not in a fragment's.
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORLOCATIONPERMISSION, REQUEST_ASKFORLOCATIONPERMISSION);
        }
    }

    static void askForCameraPermissionWithPermissionCheck(AnnotationsViewContentRouterActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFORCAMERAPERMISSION)) {
            target.askForCameraPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFORCAMERAPERMISSION, REQUEST_ASKFORCAMERAPERMISSION);
        }
    }

    static void askForExternalStoragePermissionWithPermissionCheck(AnnotationsViewContentRouterActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKFOREXTERNALSTORAGEPERMISSION)) {
            target.askForExternalStoragePermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ASKFOREXTERNALSTORAGEPERMISSION, REQUEST_ASKFOREXTERNALSTORAGEPERMISSION);
        }
    }

    /**
     * Routes a system result back to its flow. For example, requestCode 0 with every entry granted
     * calls askForCameraPermission again, which now finds the permission held. Unknown codes fall
     * to default and are ignored, so results for other requests in the same activity pass through
     * harmlessly.
     */
    static void onRequestPermissionsResult(AnnotationsViewContentRouterActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASKFORLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForLocationPermission();
                } else {
                    // Whether or not the system would show a rationale, the same denial callback
                    // runs, so the activity sees a permanent refusal and a one-time refusal alike.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKFORLOCATIONPERMISSION)) {
                        target.onLocationPermissionDenied();
                    } else {
                        target.onLocationPermissionDenied();
                    }
                }
                break;
            case REQUEST_ASKFORCAMERAPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForCameraPermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKFORCAMERAPERMISSION)) {
                        target.onCapturePermissionDenied();
                    } else {
                        target.onCapturePermissionDenied();
                    }
                }
                break;
            case REQUEST_ASKFOREXTERNALSTORAGEPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askForExternalStoragePermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKFOREXTERNALSTORAGEPERMISSION)) {
                        target.onExternalStoragePermissionDenied();
                    } else {
                        target.onExternalStoragePermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }
}
