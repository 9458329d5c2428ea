package com.talsatra.common.utils.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LiveVideoQualityUtils {

    /** Log tag. */
    private static final String TAG = "LiveVideoQualityUtils";

    /**
     * Source-only int constants. VideoManagerHelper also reads the two SELECTED values as
     * transcoding quality modes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoQualityOption {
        /** Video quality type if it is not supported. */
        int VIDEO_QUALITY_NOT_SUPPORTED = -1;
        /** Video quality type if it is supported. */
        int VIDEO_QUALITY_SUPPORTED = 0;
        /** Video quality type if it has been selected by expert or when video quality is not supported. */
        int VIDEO_QUALITY_SELECTED_BY_EXPERT_OR_DEFAULT = 1;
        /** Video quality type if it has been selected by tech in process of the session. */
        int VIDEO_QUALITY_SELECTED_BY_TECH_DURING_SESSION = 2;
    }

    /**
     * This class has only static methods so there is no reason to allow instantiation of LiveVideoQualityUtils.
     * Instances creation is prohibited in its private empty constructor.
     */
    private LiveVideoQualityUtils() {
    }

    public static int[] getDeviceSupportedVideoQualities() {
        return getCurrentDeviceSupportedVideoQualities();
    }

    /**
     * Always four entries, each 0, which is VIDEO_QUALITY_SUPPORTED.
     */
    private static int[] getCurrentDeviceSupportedVideoQualities() {
        return new int[] {
                0, 0, 0, 0
        };
    }
}
