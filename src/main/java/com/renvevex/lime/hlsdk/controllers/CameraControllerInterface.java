package com.renvevex.lime.hlsdk.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torvator.camera.FrozenState;

/**
 * The camera controller as the call screen drives it: follows the activity's lifecycle, and adds
 * camera choice, merge, screen mirroring and state queries to the persistent interface.
 */
public interface CameraControllerInterface extends Application.ActivityLifecycleCallbacks,
        CameraControllerPersistentInterface {

    /**
     * Null unbinds the current activity.
     */
    void bindInCallActivity(InCallActivity activity);

    void onCameraPermissionsGranted();

    /**
     * Moves on to the next available camera.
     */
    void onCameraSwap();

    FrozenState getFrozenState();

    boolean isFlashlightOn();

    boolean isPhysicalCameraOn();

    void processScreenMirrorResponse(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Positions index the list getCameraArrayForMerge returns.
     */
    void swapToCameraForMerge(int position);

    String[] getCameraArrayForMerge();

    int getActiveCameraForMerge();

    void onMergeDialogRequested();

    void onConfigurationChanged();

    void onUserWantsToScreenShare();

    void onUserWantsToStopScreenShare();
}
