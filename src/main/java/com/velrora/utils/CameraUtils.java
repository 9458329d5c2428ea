/*
 * Static helpers for the legacy android.hardware.Camera API: filtering supported sizes by aspect
 * ratio, choosing preview and fallback sizes, checking resolution support, and reading the default
 * camera's preview and picture size lists. The ratio filters compare height/width with exact float
 * equality, so a size matches only when its quotient rounds to the same float as targetRatio.
 * Several methods sort lists in place by height ascending through one shared comparator, so the
 * last element of a filtered list is the tallest. getOptimalPreviewSize reorders the caller's own
 * list.
 */
package com.velrora.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CameraUtils {

    private final static String LOG_TAG = "CameraUtils";

    public static boolean doesCameraSupportFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Treats a null list as empty, so callers get an empty set rather than null; duplicate entries
     * collapse into one.
     */
    static Set<String> toHashSet(List<String> list) {
        if (list == null) {
            list = new ArrayList<>();
        }

        return new HashSet<>(list);
    }

    public static float resolutionToMegaPixels(int width, int height) {
        // Pixel count in millions, rounded to two decimals, e.g. 1920x1080 = 2073600 pixels ->
        // 2.07.
        return MathUtils.formatFloat((float) (width * height) / (float) Math.pow(10.0D, 6.0D), 2);
    }

    /**
     * Returns the tallest exact-ratio match, or null when none match; e.g. target 0.5625 matches
     * 1280x720 and 1920x1080 and returns 1920x1080. The sort is stable, so among equal heights the
     * last one in input order wins.
     */
    public static Camera.Size getMaxPreview(List<Camera.Size> sizes, float targetRatio) {
        List<Camera.Size> goodOne = new ArrayList<>();
        Iterator iterator = sizes.iterator();

        while(iterator.hasNext()) {
            Camera.Size size = (Camera.Size)iterator.next();
            float actualRatio = (float)size.height / (float)size.width;
            if (actualRatio == targetRatio) {
                goodOne.add(size);
            }
        }

        sortCameraSizes(goodOne);
        return goodOne.isEmpty() ? null : goodOne.get(goodOne.size() - 1);
    }

    /**
     * Same exact-ratio filter as getMaxPreview, but returns every match, shortest first, or an
     * empty list.
     */
    public static List<Camera.Size> findAllResInRatio(List<Camera.Size> sizes, float targetRatio) {
        List<Camera.Size> goodOne = new ArrayList<>();
        Iterator iterator = sizes.iterator();

        while(iterator.hasNext()) {
            Camera.Size size = (Camera.Size)iterator.next();
            float actualRatio = (float)size.height / (float)size.width;
            if (actualRatio == targetRatio) {
                goodOne.add(size);
            }
        }

        sortCameraSizes(goodOne);
        return goodOne;
    }

    /**
     * Among exact-ratio matches, picks a 720-high size, else the first 480-high one, else the
     * tallest, else null.
     */
    public static Camera.Size getFallbackCameraSize(List<Camera.Size> sizes, float targetRatio) {
        Camera.Size fallBack = null;
        List<Camera.Size> goodOne = new ArrayList<>();
        Iterator sizesIterator = sizes.iterator();

        while(sizesIterator.hasNext()) {
            Camera.Size size = (Camera.Size)sizesIterator.next();
            float actualRatio = (float)size.height / (float)size.width;
            if (actualRatio == targetRatio) {
                goodOne.add(size);
            }
        }

        sortCameraSizes(goodOne);
        Camera.Size fallBackLander = null;
        Iterator goodOneIterator = goodOne.iterator();

        // prefer 720p, otherwise the first 480p size
        while(goodOneIterator.hasNext()) {
            Camera.Size size = (Camera.Size)goodOneIterator.next();
            // && binds tighter than ||, so any 720 size overwrites the choice, while a 480 size is
            // taken only when nothing is chosen yet. Heights ascend, so a 480 taken earlier is
            // replaced by a later 720.
            if (size.height == 720 || fallBackLander == null && size.height == 480) {
                fallBackLander = size;
            }
        }

        if (fallBackLander == null) {
            fallBack = !goodOne.isEmpty() ? goodOne.get(goodOne.size() - 1) : null;
        } else {
            fallBack = fallBackLander;
        }

        return fallBack;
    }

    /**
     * Matches sizes whose width/height is within 0.01 of w/h. An exact w x h match is returned at
     * once; otherwise candidates near height h are collected and the tallest of them is returned,
     * or null.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double ASPECT_TOLERANCE = 0.01D;
        double targetRatio = (double)w / (double)h;
        if (sizes == null) {
            return null;
        } else {
            // Sorts the caller's list in place by height ascending, so candidates are visited from
            // short to tall.
            sortCameraSizes(sizes);
            Camera.Size optimalSize = null;
            List<Camera.Size> goodOne = new ArrayList<>();
            // Double.MAX_VALUE, so the first in-ratio size always passes the distance check.
            double minDiff = 1.7976931348623157E308D;
            Iterator iterator = sizes.iterator();

            // The outer loop runs once: break leaves only the inner loop, and the code after it
            // always returns.
            while(true) {
                while(iterator.hasNext()) {
                    Camera.Size size = (Camera.Size)iterator.next();
                    double ratio = (double)size.width / (double)size.height;
                    if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                        if (size.width == w && size.height == h) {
                            optimalSize = size;
                            break;
                        }

                        // The height distance minus 240 must not exceed the smallest such value
                        // seen so far, and a size is kept only if that value is at most 60. For
                        // h=720: height 480 gives 240-240=0 and is kept, and minDiff becomes 0;
                        // height 1080 then gives 360-240=120 > 0 and is skipped.
                        if (Math.abs((double)(size.height - h)) - 240.0D <= minDiff) {
                            minDiff = Math.abs((double)(size.height - h)) - 240.0D;
                            if (minDiff <= 60.0D) {
                                goodOne.add(size);
                            }
                        }
                    }
                }

                if (optimalSize == null) {
                    // Candidates were added in ascending height already; after sorting, the
                    // tallest one is last.
                    sortCameraSizes(goodOne);
                    optimalSize = !goodOne.isEmpty() ? goodOne.get(goodOne.size() - 1) : null;
                }

                return optimalSize;
            }
        }
    }

    private static void sortCameraSizes(List<Camera.Size> sizes) {
        // Compares heights only, so sizes of equal height keep their input order under the stable
        // sort.
        Collections.sort(sizes, (lhs, rhs) -> lhs.height - rhs.height);
    }

    /**
     * True if at least one size is at least as large as requested in both dimensions. Null or
     * empty lists give false, and scanning goes on after a match without changing the result.
     */
    public static boolean isResolutionSupported(int requestedWidth, int requestedHeight, List<Camera.Size> sizes) {
        boolean isSupported = false;
        if (sizes != null) {
            Iterator iterator = sizes.iterator();

            while(iterator.hasNext()) {
                Camera.Size size = (Camera.Size)iterator.next();
                if (size.width >= requestedWidth && size.height >= requestedHeight) {
                    isSupported = true;
                }
            }
        }

        return isSupported;
    }

    /**
     * Matches the model name "Nexus 5x" ignoring case, or the Vuzix M300 check in UtilsHelper.
     */
    public static boolean isReversedLandscapeDevice() {
        return Build.MODEL.equalsIgnoreCase("Nexus 5x") || UtilsHelper.isVuzixM300();
    }

    /**
     * Opens the default camera and reads its preview sizes; the finally block releases the camera
     * even though the return sits inside the try. Any exception, such as the camera being
     * unavailable, yields null, as does a null camera.
     */
    public static List<Camera.Size> getPreviewResolutions() {
        Log.d("CameraUtils", "getPreviewResolutions() ");

        try {
            Camera camera = Camera.open();
            if (camera != null) {
                try {
                    return camera.getParameters().getSupportedPreviewSizes();
                } finally {
                    camera.release();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Same open, read and release pattern as getPreviewResolutions, returning supported picture
     * sizes, or null on any failure.
     */
    public static List<Camera.Size> getPictureResolutions() {
        Log.d("CameraUtils", "getPreviewResolutions() ");

        try {
            Camera camera = Camera.open();
            if (camera != null) {
                try {
                    return camera.getParameters().getSupportedPictureSizes();
                } finally {
                    camera.release();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

}
