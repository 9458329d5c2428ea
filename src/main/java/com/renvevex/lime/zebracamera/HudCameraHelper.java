package com.renvevex.lime.zebracamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.quavirix.hudservice.Constants;

/**
 * Follows the Six15 ST1 headset through the HUD service app and keeps the camera and display
 * state. The service's binder interface is not in this tree, so this part is a stand-in for the
 * device link: connection changes come from the service's USB broadcasts, no camera frames
 * arrive, and images pushed to the display are dropped instead of being sent to the headset.
 */
public class HudCameraHelper {

    /**
     * What the helper reports to its owner.
     */
    public abstract static class Callbacks {
        public abstract boolean onCameraBitmap(Bitmap bitmap);

        protected void onHeadsetConnected(boolean isConnected) {
        }

        protected boolean isReadyForCamera() {
            return true;
        }

        protected void onServiceAppNotInstalled() {
        }

        protected void onServiceAppNeedsPermissions(Intent permissionIntent) {
        }
    }

    public boolean mDeviceConnected;

    private final Context context;
    private final Callbacks callbacks;
    private boolean receiverRegistered;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_USB_SIX15_CONNECTED.equals(action)) {
                setConnected(true);
            } else if (Constants.ACTION_USB_SIX15_DISCONNECTED.equals(action)) {
                setConnected(false);
            } else if (Constants.ACTION_USB_PERMISSION_NOT_GRANTED.equals(action)) {
                String servicePackage = HudUtils.getServicePackage(context);
                Intent launch = servicePackage == null ? null
                        : context.getPackageManager().getLaunchIntentForPackage(servicePackage);
                if (launch != null) callbacks.onServiceAppNeedsPermissions(launch);
            }
        }
    };

    public HudCameraHelper(Context context, Callbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Starts listening for the headset, or reports that the service app is missing.
     */
    public void start() {
        if (!HudUtils.isSix15AppInstalled(context)) {
            callbacks.onServiceAppNotInstalled();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_USB_SIX15_CONNECTED);
        filter.addAction(Constants.ACTION_USB_SIX15_DISCONNECTED);
        filter.addAction(Constants.ACTION_USB_PERMISSION_NOT_GRANTED);
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    public void shutdown() {
        stopCamera();
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
        mDeviceConnected = false;
    }

    /**
     * The camera would run while a headset is connected and the owner is ready for frames; no
     * headset camera is linked here, so no frames arrive.
     */
    public void startCameraIfReady() {
    }

    public void stopCamera() {
    }

    /**
     * Shows the image on the headset display; null blanks it. No headset is linked here, so the
     * image is dropped.
     */
    public void showOnDisplay(Bitmap image) {
    }

    public void clearDisplay() {
        showOnDisplay(null);
    }

    private void setConnected(boolean connected) {
        mDeviceConnected = connected;
        callbacks.onHeadsetConnected(connected);
    }
}
