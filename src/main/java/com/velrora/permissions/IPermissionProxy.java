package com.velrora.permissions;

/**
 * Proxy to be implemented by activities that expect requests for permissions.
 * 
 * 1) onPermissionRequested method is called.
 * 2) onResume is called. Implementing activities are expected to monitor for requested
 * permissions.
 * 3) If monitored permission are denied or granted, callback is notified accordingly.
 */
public interface IPermissionProxy {

    void onPermissionRequested(String permission, ICallback callback);

    interface ICallback {

        /**
         * Each result is what the activity's grant or deny handler returns to its caller.
         */
        boolean onGranted();
        boolean onDenied();
    }
}
