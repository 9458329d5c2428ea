/*
 * Wraps a Camera.Parameters object and fills it in from a CallProfile: the supported preview size
 * closest in area to the profile's capture size, the largest supported picture size, the frame
 * rate nearest the profile's FPS, a default flash mode, and continuous-video focus when offered.
 * Configuration reruns whenever the parameters or the profile are replaced, so the chosen sizes
 * follow the current pair. The flash and zoom methods then edit the same parameters object;
 * nothing here applies it to a camera.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.torvator.camera.CallProfile;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class HLCameraParameters {

    /**
     * Zoom ratios from Camera.Parameters are in hundredths, so 100 means 1x; this is both the
     * lower clamp for requested zoom and the fallback when ratios cannot be read.
     */
    public static final int MINIMUM_ZOOM_RATIO = 100;
    private Camera.Parameters parameters;

    private CallProfile callProfile;
    /**
     * Stays -1 only until configureCaptureSize runs, which every constructor call does.
     */
    private int captureWidth = -1;
    private int captureHeight = -1;

    private int freezeWidth = -1;
    private int freezeHeight = -1;
    private boolean isFlashlightAvailable;
    private String defaultFlashMode;
    private boolean isFlashlightOn;

    /**
     * Both arguments must be non-null, because configureCaptureSize reads from them straight away.
     */
    public HLCameraParameters(Camera.Parameters parameters, CallProfile callProfile) {
        this.parameters = parameters;
        this.callProfile = callProfile;
        this.configureCaptureSize(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    public Camera.Parameters getParameters() {
        return parameters;
    }

    /**
     * Replacing the parameters repeats the whole configuration on the new object.
     */
    public void setParameters(Camera.Parameters parameters) {
        this.parameters = parameters;
        this.configureCaptureSize(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    /**
     * The new profile's capture size and FPS are applied to the current parameters at once.
     */
    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
        this.configureCaptureSize(callProfile.getCapturingWidth(), callProfile.getCapturingHeight());
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getFreezeWidth() {
        return freezeWidth;
    }

    public int getFreezeHeight() {
        return freezeHeight;
    }

    public boolean isFlashlightAvailable() {
        return isFlashlightAvailable;
    }

    public String getDefaultFlashMode() {
        return defaultFlashMode;
    }

    /**
     * Order matters: sizes are chosen and set before the flash mode is read back, so
     * defaultFlashMode reflects what this pass left in place.
     */
    private void configureCaptureSize(int desiredWidth, int desiredHeight) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Integer> supportedPreviewFrameRates = parameters.getSupportedPreviewFrameRates();

        // With a null or empty rate list, this returns 0 and no preview frame rate is set.
        int closestFPS = this.findClosestFPS(supportedPreviewFrameRates, callProfile.getCapturingFPS());

        // findClosestSize removes the first entry from the list it is given while using it as the
        // starting candidate.
        Camera.Size size = this.findClosestSize(supportedPreviewSizes, desiredWidth, desiredHeight);
        this.captureWidth = size.width;
        this.captureHeight = size.height;

        // The largest picture size becomes the freeze size.
        size = this.findMaxSize(this.parameters.getSupportedPictureSizes());
        this.freezeWidth = size.width;
        this.freezeHeight = size.height;

        this.parameters.setPreviewSize(this.captureWidth, this.captureHeight);
        this.parameters.setPictureSize(this.freezeWidth, this.freezeHeight);

        Timber.d("andr-1887 " + Build.MODEL + " preview res: " + this.captureWidth + " x " + this.captureHeight );

        // JPEG quality is set to the maximum of 100, and preview frames are requested as NV21.
        this.parameters.setJpegQuality(100);
        this.parameters.setPreviewFormat(ImageFormat.NV21);
        if (closestFPS > 0) {
            this.parameters.setPreviewFrameRate(closestFPS);
        }

        // The device profile's default flash mode is used only if this camera lists it; otherwise
        // the existing mode is kept.
        List<String> supportedFlashModes = this.parameters.getSupportedFlashModes();
        String defaultCameraFlashMode = DeviceProfileFactory.getInstance().getDeviceProfile().getDefaultCameraFlashMode();
        if (supportedFlashModes != null && supportedFlashModes.contains(defaultCameraFlashMode)) {
            this.parameters.setFlashMode(defaultCameraFlashMode);
        }
        this.isFlashlightAvailable = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        this.defaultFlashMode = this.parameters.getFlashMode();

        // The focus-mode list is not null-checked.
        if (this.parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * The first candidate is the baseline even if it is square or not a multiple of 16; later
     * entries count only if non-square with both sides divisible by 16, and ties keep the earlier
     * one. Example: target 1280x720 (921600): 1920x1080 differs by 1152000, 1024x768 by 135168,
     * 1280x720 by 0 and wins. An empty list throws.
     */
    private Camera.Size findClosestSize(List<Camera.Size> candidates, int w, int h) {
        int calcArea = w * h;

        Camera.Size optimumSize = candidates.remove(0);
        int optAreaDiff = Math.abs( (optimumSize.width * optimumSize.height) - calcArea );

        for(Camera.Size entry: candidates) {
            if( entry.width == entry.height )
                continue;

            if ((entry.width % 16) == 0 && (entry.height % 16) == 0 ) {
                int entryAreaDiff = Math.abs( (entry.width * entry.height) - calcArea );

                if (entryAreaDiff < optAreaDiff) {
                    optimumSize = entry;
                    optAreaDiff = entryAreaDiff;
                }
            }
        }

        return optimumSize;
    }

    /**
     * The same filter as findClosestSize, but the list is read, not changed, and the largest area
     * wins; ties keep the earlier size.
     */
    private Camera.Size findMaxSize(List<Camera.Size> candidates) {
        Camera.Size optimumSize = candidates.get(0);
        int optimumArea = optimumSize.width * optimumSize.height;

        for(Camera.Size entry: candidates) {
            if( entry.width == entry.height )
                continue;

            if ((entry.width % 16) == 0 && (entry.height % 16) == 0 ) {
                int entryArea = entry.width * entry.height;

                if (entryArea > optimumArea) {
                    optimumSize = entry;
                    optimumArea = entryArea;
                }
            }
        }

        return optimumSize;
    }

    /**
     * With a positive desired FPS, the nearest listed rate wins and ties keep the earlier one:
     * [15, 24, 30] with 25 gives 24. With a null or non-positive desired FPS, the highest rate
     * wins. A null or empty list gives 0.
     */
    private int findClosestFPS(List<Integer> fpsList, Integer desiredFPS) {
        int optimumFps = 0;

        if (desiredFPS != null && desiredFPS > 0) {
            if (fpsList != null && !fpsList.isEmpty()) {
                // Starting at Integer.MAX_VALUE ensures the first entry replaces it for any
                // positive target.
                optimumFps = Integer.MAX_VALUE;
                for (Integer entry : fpsList){
                    if ((Math.abs(entry - desiredFPS) < Math.abs(optimumFps - desiredFPS))) {
                        optimumFps = entry;
                    }
                }
            }
        } else {
            if (fpsList != null) {
                for (Integer entry : fpsList){
                    if ((entry > optimumFps)) {
                        optimumFps = entry;
                    }
                }
            }
        }
        return optimumFps;
    }

    /**
     * Only a supported torch request returns true and marks the flashlight on. Other supported
     * modes are still set but return false and mark it off; unsupported modes change nothing but
     * the flag.
     */
    public boolean changeFlashMode(String flashMode) {
        List<String> supportedFlashModes = this.parameters.getSupportedFlashModes();
        boolean success = false;
        if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
            this.parameters.setFlashMode(flashMode);
            if (Objects.equals(flashMode, Camera.Parameters.FLASH_MODE_TORCH)) {
                this.isFlashlightOn = true;
                success = true;
            }
        }
        if (!success) {
            this.isFlashlightOn = false;
        }
        return success;
    }

    public boolean isFlashlightOn() {
        return this.isFlashlightOn;
    }

    public boolean isZoomSupported() {
        return this.parameters.isZoomSupported();
    }

    /**
     * Reads the ratio at index getMaxZoom(); any exception, such as a missing list or an
     * out-of-range index, yields 100.
     */
    public int getMaxZoomRatio() {
        try {
            List<Integer> currentZoomRatios = this.parameters.getZoomRatios();
            int maxZoom = this.parameters.getMaxZoom();
            return currentZoomRatios.get(maxZoom);
        }catch (Exception e) {
            return MINIMUM_ZOOM_RATIO;
        }
    }

    /**
     * Same lookup as getMaxZoomRatio but at the current zoom index, with the same fallback of 100.
     */
    public int getZoomRatio() {
        try {
            List<Integer> currentZoomRatios = this.parameters.getZoomRatios();
            int currentZoom = this.parameters.getZoom();
            return currentZoomRatios.get(currentZoom);
        }catch (Exception e) {
            return MINIMUM_ZOOM_RATIO;
        }
    }

    /**
     * The request is clamped to [100, max ratio] before the nearest index is found. Example:
     * ratios [100, 150, 200, 300] and a request of 250 give index 2, since 200 and 300 tie and the
     * earlier wins; a request of 50 becomes 100 and gives index 0.
     */
    public void setZoomRatio(int requestedZoomRatio) {
        if (!this.parameters.isZoomSupported()) {
            Timber.w("Zoom not supported.");
            return;
        }

        int zoomLevel = getClosestIndexFromZoomRatios(requestedZoomRatio);
        if (zoomLevel != -1) {
            this.parameters.setZoom(zoomLevel);
        } else {
            Timber.w("No valid zoom level found.");
        }
    }

    private int getClosestIndexFromZoomRatios(int requestedZoomRatio) {
        int minimumZoomRatio = HLCameraParameters.MINIMUM_ZOOM_RATIO;
        int maximumZoomRatio = getMaxZoomRatio();

        if (requestedZoomRatio < minimumZoomRatio) {
            requestedZoomRatio = minimumZoomRatio;
        } else if (requestedZoomRatio > maximumZoomRatio) {
            requestedZoomRatio = maximumZoomRatio;
        }

        List<Integer> zoomRatios = this.parameters.getZoomRatios();

        return findClosestZoomIndex(zoomRatios, requestedZoomRatio);
    }

    /**
     * Returns -1 only for an empty list; on equal differences the lowest index is kept.
     */
    private int findClosestZoomIndex(List<Integer> zoomRatios, int desiredZoomRatio) {
        int optimumZoomIndex = -1;
        int leastDifference = Integer.MAX_VALUE;

        for (int i = 0; i < zoomRatios.size(); i++) {
            int currentZoomRatio = zoomRatios.get(i);
            int zoomDifference = Math.abs(currentZoomRatio - desiredZoomRatio);

            if (zoomDifference < leastDifference) {
                leastDifference = zoomDifference;
                optimumZoomIndex = i;
            }
        }
        return optimumZoomIndex;
    }
}
