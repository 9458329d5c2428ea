/*
 * Holds the video streaming settings (streaming on or off, source and quality) under Gson field
 * names, defaulting to enabled, PHONE and Q720. clone makes an independent copy by round-tripping
 * through Gson JSON, and equals and hashCode compare those same three values. A static helper maps
 * a requested quality to another one according to the device's quality array, searching lower
 * qualities first and then higher ones. Nested enums define the four qualities, each with a
 * display name and pixel size, and the two sources.
 */
package com.talsatra.common.entities;

import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.video.LiveVideoQualityUtils;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class VideoSettings {

    private static final double VIDEO_PACKET_LOSS_EXCELLENT = 0.5;
    private static final double VIDEO_PACKET_LOSS_ACCEPTABLE = 3;

    private static final double AUDIO_PACKET_LOSS_EXCELLENT = 0.5;
    private static final double AUDIO_PACKET_LOSS_ACCEPTABLE = 5;

    /* The default video resolution values */
    private static final int LOWEST = 192;
    private static final int LOW = 320;
    private static final int MID = 640;
    private static final int HIGH = 1024;
    private static final int HIGHEST = 1440;

    public static final boolean DEFAULT_STREAM_ENABLED_VALUE = true;

    public static final VideoSource DEFAULT_VIDEO_SOURCE = VideoSource.PHONE;

    public static final VideoQuality DEFAULT_VIDEO_QUALITY = VideoQuality.Q720;

    /**
     * Widths in ascending order, searched by QTQualityFromStream; the last entry is returned for
     * any value above the second-to-last.
     */
    private static final int[] RESOLUTION_WIDTH_VALUES = new int[]{
            LOWEST, LOW, MID, HIGH, HIGHEST
    };

    /**
     * The class has an implicit no-argument constructor, so Gson runs these initializers. A JSON
     * object missing a key therefore keeps the default value.
     */
    @SerializedName("videoState")
    private boolean mCanStreamVideo = DEFAULT_STREAM_ENABLED_VALUE;

    @SerializedName("videoSource")
    private VideoSource mVideoSource = DEFAULT_VIDEO_SOURCE;

    @SerializedName("videoQuality")
    private VideoQuality mVideoQuality = DEFAULT_VIDEO_QUALITY;

    public void setCanStreamVideo(boolean isEnabled) {
        mCanStreamVideo = isEnabled;
    }

    public void setVideoSource(VideoSource videoSource) {
        mVideoSource = videoSource;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        mVideoQuality = videoQuality;
    }

    public boolean isVideoStreamingEnabled() {
        return mCanStreamVideo;
    }

    public VideoSource getVideoSource() {
        return mVideoSource;
    }

    public VideoQuality getVideoQuality() {
        return mVideoQuality;
    }

    @Override
    public VideoSettings clone() {
        // Serializing to JSON and back produces a new object holding the three annotated fields;
        // super.clone is never called.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), VideoSettings.class);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so no separate null check is needed.
        if (!(obj instanceof VideoSettings)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        VideoSettings videoSettings = (VideoSettings) obj;
        // Enum constants are singletons, so == compares them by value.
        return this.isVideoStreamingEnabled() == videoSettings.isVideoStreamingEnabled()
                && this.getVideoQuality() == videoSettings.getVideoQuality()
                && this.getVideoSource() == videoSettings.getVideoSource();
    }

    @Override
    public int hashCode() {
        // Combines the same three values that equals uses, so equal settings hash equally. For
        // example, enabled with Q720 and PHONE gives 31 * (31 * 1 + hash(Q720)) + hash(PHONE).
        int result = isVideoStreamingEnabled() ? 1 : 0;
        result = 31 * result + (getVideoQuality() != null ? getVideoQuality().hashCode() : 0);
        result = 31 * result + (getVideoSource() != null ? getVideoSource().hashCode() : 0);
        return result;
    }

    /**
     * Returns the smallest table width at least as large as the greater of the two inputs. For
     * example, 500 and 300 take 500, and the first width not below 500 is 640. Any value above
     * 1024 returns 1440, because the loop stops before the last entry.
     */
    private static int QTQualityFromStream(int rec_qt, int last_max_qt) {
        rec_qt = Math.max(rec_qt, last_max_qt);
        int resolution = RESOLUTION_WIDTH_VALUES[RESOLUTION_WIDTH_VALUES.length - 1];
        for (int i = 0; i < RESOLUTION_WIDTH_VALUES.length - 1; i++) {
            if (rec_qt <= RESOLUTION_WIDTH_VALUES[i]) {
                resolution = RESOLUTION_WIDTH_VALUES[i];
                break;
            }
        }
        return resolution;
    }

    public static VideoQuality fallbackToNearestQualityInCaseNotSupported(VideoQuality resolution) {
        // The device array is indexed by VideoQuality ordinal, so it needs at least one entry per
        // constant. It is fetched even when resolution is null.
        int[] resArray = LiveVideoQualityUtils.getDeviceSupportedVideoQualities();
        VideoQuality currentResolution = resolution;
        if (currentResolution == null) {
            return null;
        }
        // This equals currentResolution.ordinal(), so the device array must follow the enum's
        // declaration order.
        int indexOfCurrentResolution = VideoQuality.valueOf(currentResolution.name()).ordinal();
        VideoQuality[] resolutions = VideoQuality.values();
        // A search starts only when the current entry is -1; it returns the nearest index whose
        // entry is 0. For example, Q720 (index 2) with entries {0, 0, -1, 0} scans down and
        // returns QVGA at index 1.
        if (resArray[indexOfCurrentResolution] == -1) {

            for (int i = indexOfCurrentResolution; i >= 0; i--) {
                if (resArray[i] == 0) {
                    return resolutions[i];
                }
            }

            // This is reached only when no entry at or below the current index is 0; the scan then
            // moves upward.
            for (int i = indexOfCurrentResolution; i < resArray.length; i++) {
                if (resArray[i] == 0) {
                    return resolutions[i];
                }
            }
        }
        // The input comes back unchanged when its entry is not -1, or when no entry anywhere is 0.
        return resolution;
    }

    /**
     * Declaration order matters: ordinals index the device array in the fallback helper, and
     * values() order sets the order of getNames.
     */
    public enum VideoQuality {

        /**
         * Each display name is fetched from string resources once, when the enum class
         * initializes.
         */
        QQVGA(ResourcesManager.getString(R.string.video_settings_video_quality_low), true, 320, 240),
        QVGA(ResourcesManager.getString(R.string.video_settings_video_quality_medium), true, 640, 480),
        Q720(ResourcesManager.getString(R.string.video_settings_video_quality_high), true, 960, 720),
        Q1080(ResourcesManager.getString(R.string.video_settings_video_quality_very_high), true, 1440, 1080);

        private final String mName;
        private final boolean mIsSupported;
        private final int mWidth, mHeight;

        VideoQuality(String name, boolean isSupported, int width, int height) {
            mName = name;
            mIsSupported = isSupported;
            mWidth = width;
            mHeight = height;
        }

        public boolean isSupported() {
            return mIsSupported;
        }

        public String getName() {
            return mName;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public static String[] getNames() {
            return getNames(VideoQuality.values());
        }

        /**
         * Produces one name per element in the array's order; an empty array gives an empty
         * result.
         */
        public static String[] getNames(VideoQuality[] videoQuality) {
            String[] qualityNames = new String[videoQuality.length];
            for (int i = 0; i < videoQuality.length; i++) {
                qualityNames[i] = videoQuality[i].getName();
            }

            return qualityNames;
        }
    }

    /**
     * Unlike VideoQuality, the source names are fixed literals, not resource strings.
     */
    public enum VideoSource {
        GLASSES("Glasses"),
        PHONE("Phone");

        private final String mName;

        VideoSource(String name) {
            mName = name;
        }

        public static String[] getNames() {
            VideoSource[] videoQuality = VideoSource.values();
            String[] qualityNames = new String[videoQuality.length];
            for (int i = 0; i < videoQuality.length; i++) {
                qualityNames[i] = videoQuality[i].getName();
            }

            return qualityNames;
        }

        public String getName() {
            return mName;
        }
    }
}
