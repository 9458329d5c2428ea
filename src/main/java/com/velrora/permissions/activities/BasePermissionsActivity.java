/*
 * Keeps a per-instance map of permission callbacks and reports a grant or denial to the matching
 * callback, then removes it. onResume marks the app as resumed and asks for the storage permission
 * through onPermissionRequested, unless that permission was recorded since the last resume. It
 * then clears the shared record. onPause marks the app as paused.
 */
package com.velrora.permissions.activities;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArrayMap;

import com.talsatra.common.BaseTalsaTraApplication;
import com.velrora.permissions.IPermissionProxy;

import java.util.HashSet;
import java.util.Map;

public abstract class BasePermissionsActivity extends AppCompatActivity implements IPermissionProxy
{

    static {
        // Runs once at class load and enables AppCompat vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Records the permissions requested through onPermissionRequested since the last onResume.
     * onResume requests the storage permission if it is not recorded in the set.
     */
    private static HashSet<String> mRecentPermissions = new HashSet<>();

    private Map<String, ICallback> mPermissionCallbackMap;

    public BasePermissionsActivity()
    {
        mPermissionCallbackMap = new ArrayMap<>();
    }

    /**
     * A later call for the same permission replaces the earlier callback.
     */
    protected void monitorRequestedPermission(String permission, ICallback callback)
    {
        mPermissionCallbackMap.put(permission, callback);
    }

    protected boolean onPermissionGranted(String permission)
    {
        boolean result = false;

        ICallback callback = mPermissionCallbackMap.get(permission);
        if (callback != null)
        {
            result = callback.onGranted();
        }

        // The entry is removed even when no callback exists, so each callback fires at most once.
        mPermissionCallbackMap.remove(permission);

        return result;
    }

    protected boolean onPermissionDenied(String permission)
    {
        boolean result = false;

        ICallback callback = mPermissionCallbackMap.get(permission);
        if (callback != null)
        {
            result = callback.onDenied();
        }

        mPermissionCallbackMap.remove(permission);

        return result;
    }

    @Override
    protected void onResume()
    {
        // App state is set before super.onResume() so lifecycle listeners see the resumed state
        BaseTalsaTraApplication.setAppState(1);
        super.onResume();

        if (shouldAskForStoragePermission() && !mRecentPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            onPermissionRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, new ICallback() {
                @Override
                public boolean onDenied()
                {
                    return false;
                }

                @Override
                public boolean onGranted()
                {
                    return true;
                }
            });
        }

        // The record is cleared after the check, so the next resume asks again unless a request is
        // made in between.
        mRecentPermissions.clear();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // App state is set after super.onPause(), which is the reverse of the order in onResume.
        BaseTalsaTraApplication.setAppState(2);
    }

    @Override
    public void onPermissionRequested(String permission, ICallback callback)
    {
        // Only the permission name is recorded and the callback is dropped. An override that skips
        // super leaves the set empty, so the storage request repeats on every resume.
        mRecentPermissions.add(permission);
    }

    /**
     * Determines whether onResume should request the storage permission.
     */
    protected boolean shouldAskForStoragePermission()
    {
        return true;
    }
}
