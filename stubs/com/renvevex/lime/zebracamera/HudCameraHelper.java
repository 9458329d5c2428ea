/* Stand-in for the link to the Six15 ST1 headset through its HUD service app: a device, and another program
 * whose binder interface is not in this tree (not rebuilt). It follows the service's USB broadcasts for the
 * headset's connection; while the headset camera runs it hands plain frames of the camera's size to the owner,
 * and it keeps the last image shown on the headset display. */
package com.renvevex.lime.zebracamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.quavirix.hudservice.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Follows the Six15 ST1 headset through the HUD service app and keeps the camera and display
 * state.
 */
public class HudCameraHelper {

    /** The headset camera's frame size and rate. */
    private static final int CAMERA_WIDTH = 640;
    private static final int CAMERA_HEIGHT = 480;
    private static final long FRAME_PERIOD_MS = 66;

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
    private Timer cameraTimer;
    private volatile Bitmap displayImage;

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
     * Runs the headset camera while a headset is connected and the owner is ready for frames: each
     * frame is a plain grey image of the camera's size.
     */
    public synchronized void startCameraIfReady() {
        if (cameraTimer != null || !mDeviceConnected || !callbacks.isReadyForCamera()) return;
        cameraTimer = new Timer("HudCamera", true);
        cameraTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Bitmap frame = Bitmap.createBitmap(CAMERA_WIDTH, CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                callbacks.onCameraBitmap(frame);
            }
        }, 0, FRAME_PERIOD_MS);
    }

    public synchronized void stopCamera() {
        if (cameraTimer != null) {
            cameraTimer.cancel();
            cameraTimer = null;
        }
    }

    /**
     * Shows the image on the headset display, which keeps it until the next one; null blanks it.
     */
    public void showOnDisplay(Bitmap image) {
        displayImage = image;
    }

    public void clearDisplay() {
        showOnDisplay(null);
    }

    private void setConnected(boolean connected) {
        mDeviceConnected = connected;
        callbacks.onHeadsetConnected(connected);
    }
}
