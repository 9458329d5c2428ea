/*
 * Maps an integer strategy id to a new video format strategy object, one class for each pair of
 * resolution and aspect. VideoManagerHelper picks the id from the quality option and the source's
 * ratio, then casts the result to the transcoder's MediaFormatStrategy, which every class returned
 * here implements.
 */
package com.talsatra.common.utils.video;

import com.talsatra.common.utils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class VideoFormatStrategyFactory {

    /** Log tag. */
    private static final String TAG = "VideoFormatStrategyFactory";

    /**
     * This class has only static methods so there is no reason to allow instantiation of VideoFormatStrategyFactory.
     * Instances creation is prohibited in its private empty constructor.
     */
    private VideoFormatStrategyFactory() {
    }

    /**
     * Ids 0 to 7 run from lowest to highest resolution, with 16:9 before 4:3 at each size;
     * getStrategy switches on these values.
     */
    public static final int FORMAT_STRATEGY_360P_16_9 = 0;
    public static final int FORMAT_STRATEGY_360P_4_3 = 1;
    public static final int FORMAT_STRATEGY_480P_16_9 = 2;
    public static final int FORMAT_STRATEGY_480P_4_3 = 3;
    public static final int FORMAT_STRATEGY_720P_16_9 = 4;
    public static final int FORMAT_STRATEGY_720P_4_3 = 5;
    public static final int FORMAT_STRATEGY_1080P_16_9 = 6;
    public static final int FORMAT_STRATEGY_1080P_4_3 = 7;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatStrategy {
    }

    /**
     * Returns a fresh instance on every call, so callers never share a strategy object.
     */
    public static BaseVideoFormatStrategy getStrategy(@FormatStrategy int formatStrategyId) {
        switch (formatStrategyId) {
            case FORMAT_STRATEGY_360P_16_9:
                return new FormatStrategy_360p_16_9();
            case FORMAT_STRATEGY_360P_4_3:
                return new FormatStrategy_360p_4_3();
            case FORMAT_STRATEGY_480P_16_9:
                return new FormatStrategy_480p_16_9();
            case FORMAT_STRATEGY_480P_4_3:
                return new FormatStrategy_480p_4_3();
            case FORMAT_STRATEGY_720P_16_9:
                return new FormatStrategy_720p_16_9();
            case FORMAT_STRATEGY_720P_4_3:
                return new FormatStrategy_720p_4_3();
            case FORMAT_STRATEGY_1080P_16_9:
                return new FormatStrategy_1080p_16_9();
            case FORMAT_STRATEGY_1080P_4_3:
                return new FormatStrategy_1080p_4_3();
            // Any id outside 0 to 7, such as -1 or 8, logs a warning and falls back to 480p 16:9.
            default:
                Log.w(TAG, "*** Attention: Using default video compression strategy ***");
                return new FormatStrategy_480p_16_9();
        }
    }
}
