/*
 * Wraps an open legacy Camera. The constructor snapshots its capabilities into final fields: flash
 * support, focus, scene, flash and antibanding modes, zoom ratios and limit, the largest picture
 * size and the sorted fps ranges. Zoom, fps and preview size are read live from the camera.
 * Changes go through ParametersBuilder, which copies the current parameters and lets callers chain
 * setters, skipping scene, focus and flash modes the device does not list; nothing reaches the
 * camera until apply. Each builder holds its own snapshot, so when two builders are open, the
 * later apply writes its whole copy over the earlier one's changes.
 */
package com.velrora.utils;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Camera abstraction layer to help in easy usage.
 */
public class SimpleCamera {
    private static final String LOG_TAG = SimpleCamera.class.getSimpleName();
    private final Camera mCamera;
    /**
     * Scene mode for AR.
     */
    public static final String AR_SCENE = "AR";
    private final List<String> mSupportedAntibanding;
    /**
     * Zoom ratios in hundredths, indexed by zoom level, e.g. 150 means 1.5x.
     */
    private final Integer[] mZoomRatios;
    private final int mMaxSupportedZoom;
    private final boolean mDoesCameraSupportFlash;
    private final String mOptimalAutoFocusMode;
    private final Set<String> mSupportedFocusModes;
    private final Set<String> mSupportedSceneModes;
    private final Set<String> mSupportedFlashModes;
    /**
     * Holds the supported picture sizes, not preview sizes, sorted by width+height descending.
     */
    private final List<Camera.Size> mPreviewSizes;
    private final int mMaxCaptureWidth;
    private final int mMaxCaptureHeight;
    /**
     * Fps ranges as [min, max] scaled by 1000, sorted by min, then max, ascending.
     */
    private final List<int[]> mSupportedPreviewFpsRange;
    /**
     * Minimum zoom level.
     */
    private static final int MIN_ZOOM = 0;

    /**
     * Both are set to the largest picture size in the constructor.
     */
    private final int mBarcodePreviewWidth;
    private final int mBarcodePreviewHeight;

    /**
     * Expects the camera to report at least one picture size, because element 0 is taken as the
     * maximum. The capability fields filled here are what ParametersBuilder's support checks and
     * zoom clamping read later.
     */
    public SimpleCamera(@NonNull Camera camera, Context context) {
        mCamera = camera;
        Camera.Parameters params = getParams();

        mDoesCameraSupportFlash = CameraUtils.doesCameraSupportFlash(context);
        mOptimalAutoFocusMode = getOptimalAutoFocusMode();
        mSupportedFocusModes = getSupportedFocusModes();
        mSupportedAntibanding = getSupportedAntibanding();
        mSupportedSceneModes = getSupportedSceneModes();
        mSupportedFlashModes = getSupportedFlashModes();
        mMaxSupportedZoom = params.getMaxZoom();
        // A camera without zoom has no ratio list; its only ratio is 100, i.e. 1x.
        List<Integer> zoomRatios = params.getZoomRatios();
        mZoomRatios = zoomRatios != null ? zoomRatios.toArray(new Integer[0]) : new Integer[]{100};
        mPreviewSizes = params.getSupportedPictureSizes();
        // Sorts by width+height descending, so element 0 has the largest sum; e.g. 4000x3000
        // (7000) comes before 3840x2160 (6000).
        Collections.sort(mPreviewSizes, (lhs, rhs) -> (rhs.width + rhs.height) - (lhs.width + lhs.height));

        Camera.Size max = mPreviewSizes.get(0);

        mMaxCaptureWidth = max.width;
        mMaxCaptureHeight = max.height;
        mBarcodePreviewWidth = mMaxCaptureWidth;
        mBarcodePreviewHeight = mMaxCaptureHeight;

        mSupportedPreviewFpsRange = params.getSupportedPreviewFpsRange();
        // Orders ranges by lower bound, then by upper bound, e.g. [15000,30000] before
        // [15000,60000]. When several ranges share the lowest min, setFrameRate keeps the first,
        // which is then the one with the smaller max.
        Collections.sort(mSupportedPreviewFpsRange, (lhs, rhs) -> {
            int difference = lhs[0] - rhs[0];

            if (difference == 0) {
                return lhs[1] - rhs[1];
            } else {
                return difference;
            }
        });
    }


    /**
     * Picks the preferred auto focus mode for the current device, or an empty string if no
     * continuous focus mode is supported on non-glasses devices.
     */
    @NonNull
    private String getOptimalAutoFocusMode() {
        final List<String> supportedFocusModes = getParams().getSupportedFocusModes();

        // On devices UtilsHelper groups as 720p glasses, continuous video focus is tried first,
        // and plain auto is returned without checking the list. Other devices return an empty
        // string, which makes isAutoFocusSupported false.
        if (UtilsHelper.isUsingSupported720pGlasses()) {
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }

        } else {
            // other mobile devices
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            } else {
                return "";
            }
        }
    }

    @NonNull
    private Set<String> getSupportedSceneModes() {
        // toHashSet turns a null camera list into an empty set, so support checks return false
        // instead of throwing.
        return CameraUtils.toHashSet(getParams().getSupportedSceneModes());
    }

    @NonNull
    private Set<String> getSupportedFlashModes() {
        return CameraUtils.toHashSet(getParams().getSupportedFlashModes());
    }

    @NonNull
    private Set<String> getSupportedFocusModes() {
        return CameraUtils.toHashSet(getParams().getSupportedFocusModes());
    }

    @NonNull
    private List<String> getSupportedAntibanding() {
        return getParams().getSupportedAntibanding();
    }


    private int getMaxNumFocusAreas() {
        return getParams().getMaxNumFocusAreas();
    }

    private List<Camera.Area> getFocusAreas() {
        return getParams().getFocusAreas();
    }

    private int getMaxNumMeteringAreas() {
        return getParams().getMaxNumMeteringAreas();
    }

    private List<Camera.Area> getMeteringAreas() {
        return getParams().getMeteringAreas();
    }

    public boolean isFlashSupported() {
        return mDoesCameraSupportFlash;
    }

    public int getZoom() {
        return getParams().getZoom();
    }

    public float getZoomRatio() {
        // Looks up the current zoom level in the ratio table and converts it to a multiplier, e.g.
        // ratio 235 gives 2.35. Without zoom the table holds only 100, so level 0 gives 1.0.
        return MathUtils.formatFloat(mZoomRatios[getZoom()] / 100f, 2);
    }

    public boolean isAutoFocusSupported() {
        return !TextUtils.isEmpty(mOptimalAutoFocusMode);
    }

    public int getMaxCaptureWidth() {
        return mMaxCaptureWidth;
    }

    public int getMaxCaptureHeight() {
        return mMaxCaptureHeight;
    }


    /**
     * @return Camera parameters.
     * @throws RuntimeException if failed to get camera params.
     */
    @NonNull
    public Camera.Parameters getParams() {
        return mCamera.getParameters();
    }

    /**
     * @return Simple adapter to easily alter camera params of the current instance
     */
    @NonNull
    public ParametersBuilder alterParameters() {
        return new ParametersBuilder();
    }

    /**
     * @return True if the camera is opened & ready to use. False otherwise.
     */
    public boolean isOpened() {
        // Any RuntimeException while reading parameters counts as the camera being closed or
        // unusable.
        try {
            getParams();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Get the minimum fps in the current range.
     */
    public int getFps() {
        // Index 0 receives the minimum and index 1 the maximum, both scaled by 1000, and the
        // scaled minimum is returned as is, e.g. 15000 for 15 fps.
        int[] fpsRanges = new int[2];
        getParams().getPreviewFpsRange(fpsRanges);
        return fpsRanges[0];
    }

    public int getBarcodePreviewWidth() {
        return mBarcodePreviewWidth;
    }

    public int getBarcodePreviewHeight() {
        return mBarcodePreviewHeight;
    }

    public Camera.Size getSize() {
        // Read live, so it reflects the last applied preview size, not a builder's pending one.
        return mCamera.getParameters().getPreviewSize();
    }

    /**
     * Inner class, so it can read the outer camera's cached capability sets and zoom limit; each
     * instance works on its own Parameters copy until apply.
     */
    public class ParametersBuilder {
        private Camera.Parameters mParameters;

        private ParametersBuilder() {
            // Snapshot taken at construction; camera changes made after this point are overwritten
            // when apply writes this copy back.
            mParameters = getParams();

        }

        @NonNull
        public ParametersBuilder setSceneMode(String sceneMode) {
            // Unsupported scene modes are silently ignored, and the builder is returned either way
            // so chaining continues.
            if (isSceneModeSupported(sceneMode)) {
                mParameters.setSceneMode(sceneMode);
                Log.d(LOG_TAG, "setSceneMode() " + sceneMode);
            }
            return this;
        }

        @NonNull
        public ParametersBuilder setFocusMode(String focusMode) {
            if (isFocusModeSupported(focusMode)) {
                mParameters.setFocusMode(focusMode);
                Log.d(LOG_TAG, "setFocusMode() " + focusMode);
            }
            return this;
        }

        public ParametersBuilder setFlashMode(String flashLightOff) {
            // Only modes in the cached flash set are applied; others are dropped without error.
            if (mSupportedFlashModes.contains(flashLightOff)) {
                mParameters.setFlashMode(flashLightOff);
                Log.d(LOG_TAG, "setFlashMode() " + flashLightOff);
            }
            return this;
        }

        private boolean isFocusModeSupported(String focusMode) {
            return mSupportedFocusModes.contains(focusMode);
        }

        private boolean isSceneModeSupported(String sceneMode) {
            return mSupportedSceneModes.contains(sceneMode);
        }

        @NonNull
        public ParametersBuilder enableAutoFocus() {
            if (isAutoFocusSupported()) {
                // Applies the mode chosen at construction; does nothing when that mode is empty.
                mParameters.setFocusMode(mOptimalAutoFocusMode);
            }
            return this;
        }

        @NonNull
        public ParametersBuilder enableFlashLight(boolean enabled) {
            // Torch keeps the light on continuously. The request is dropped if the device does not
            // list the chosen mode.
            return setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }


        /**
         * Unlike the scene, focus and flash setters, this setter and the following ones pass
         * values through unchecked, so a bad value only shows up as a failed apply.
         */
        public ParametersBuilder setJpegQuality(int jpegQuality) {
            mParameters.setJpegQuality(jpegQuality);
            return this;
        }

        public ParametersBuilder setPictureSize(int width, int height) {
            mParameters.setPictureSize(width, height);
            return this;
        }

        public ParametersBuilder setPreviewSize(int width, int height) {
            mParameters.setPreviewSize(width, height);
            return this;
        }

        public ParametersBuilder setWhiteBalance(String whiteBalance) {
            mParameters.setWhiteBalance(whiteBalance);
            return this;
        }

        /**
         * <p>Sets the antibanding mode for the camera.</p>
         *
         * @see Camera.Parameters#setAntibanding(String)
         */
        public ParametersBuilder setAntibanding(String antibanding) {
            mParameters.setAntibanding(antibanding);
            return this;
        }

        public ParametersBuilder setZoom(int value) {
            mParameters.setZoom(value);
            return this;
        }

        public ParametersBuilder zoomIn() {
            return zoomIn(1);
        }

        /**
         * Lowers zoom by value steps, stopping at 0, e.g. zoom 2 minus 5 becomes 0. Does nothing
         * when zoom is unsupported or already at the floor.
         */
        public ParametersBuilder zoomOut(int value) {
            if (mParameters.isZoomSupported()) {
                int currentZoom = mParameters.getZoom();
                int desiredZoom = Math.max(currentZoom - value, MIN_ZOOM);
                if (desiredZoom != currentZoom) {
                    mParameters.setZoom(desiredZoom);
                }
            }

            return this;
        }

        public ParametersBuilder zoomOut() {
            return zoomOut(1);
        }

        /**
         * Raises zoom, capped at the maximum read at construction, e.g. max 30, current 29, +5
         * gives 30.
         */
        public ParametersBuilder zoomIn(int value) {
            if (mParameters.isZoomSupported()) {
                int currentZoom = mParameters.getZoom();
                int desiredZoom = Math.min(currentZoom + value, mMaxSupportedZoom);
                if (desiredZoom != currentZoom) {
                    mParameters.setZoom(desiredZoom);
                }
            }

            return this;
        }

        public void apply() {
            try {
                // Pushes the whole snapshot. Failures are logged and swallowed, so callers cannot
                // tell whether the change took effect.
                mCamera.setParameters(mParameters);
                Log.d(LOG_TAG, "apply() SceneMode = " +
                        mCamera.getParameters().getSceneMode() + " FocusMode " + mCamera.getParameters().getFocusMode());
            } catch (Exception e) {
                Log.e(LOG_TAG, "apply() Failed setting params!", e);
            }
        }

        /**
         * Among ranges whose max reaches frameRate*1000, picks the one with the lowest min; a min
         * of 100000 or more is never chosen. If no range qualifies, index stays 0 and the first
         * sorted range is used. Example: ranges [7000,15000], [15000,30000], [30000,30000] with
         * frameRate 30 give a target of 30000; the second and third qualify, and 15000 is the
         * lower min, so [15000,30000] is set.
         */
        public ParametersBuilder setFrameRate(int frameRate) {
            int targetFPs = frameRate * 1000;
            int lowerBound = 100000;
            int index = 0;
            for (int i = 0; i < mSupportedPreviewFpsRange.size(); i++) {
                int[] range = mSupportedPreviewFpsRange.get(i);
                if (range[1] >= targetFPs) {
                    if (lowerBound > range[0]) {
                        index = i;
                        lowerBound = range[0];
                    }
                }
            }
            Log.d(LOG_TAG, "setFrameRate() Setting to: " + Arrays.toString(mSupportedPreviewFpsRange.get(index)));
            mParameters.setPreviewFpsRange(mSupportedPreviewFpsRange.get(index)[0], mSupportedPreviewFpsRange.get(index)[1]);
            return this;
        }
    }
}
