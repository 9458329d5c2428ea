/*
 * Defines three fixed call profiles, each pairing an explicit ordinal and a display name with a
 * capture size and frame rates. lookup maps a stored ordinal back to its profile, and maxOrdinal
 * gives the upper bound of the valid range.
 */
package com.torvator.camera;

public enum CallProfile {

    /**
     * Width, height and capture rate are all zero; only the rendering rate of 30 is set.
     */
    AUDIO_PLUS (0, 0, 0, 0, 30, "Audio+"),
    SD         (1, 640, 480, 15, 30, "SD 480p"),
    HD         (2, 1280, 720, 15, 30, "HD 720p");

    private final String name;
    /**
     * Separate from Enum.ordinal(); lookup, toString and maxOrdinal all use this value.
     */
    private final int mOrdinal;
    private final int mCapturingWidth;
    private final int mCapturingHeight;
    private final int mCapturingFPS;
    private final int mRenderingFPS;

    CallProfile(int ordinal, int capturingWidth, int capturingHeight, int capturingFps, int renderingFps, String name) {

        this.mOrdinal = ordinal;
        this.mCapturingWidth = capturingWidth;
        this.mCapturingHeight = capturingHeight;
        this.mCapturingFPS = capturingFps;
        this.mRenderingFPS = renderingFps;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return mOrdinal;
    }

    public int getCapturingWidth() {
        return mCapturingWidth;
    }

    public int getCapturingHeight() {
        return mCapturingHeight;
    }

    public int getCapturingFPS() {
        return mCapturingFPS;
    }

    public int getRenderingFPS() {
        return mRenderingFPS;
    }

    @Override
    public String toString() {

        return "CallProfile[ordinal=" + getOrdinal() + "]";
    }

    /**
     * Scans values() in order for a matching ordinal. An unmatched value such as 3 or -1 returns
     * null, so callers must check the result.
     */
    public static CallProfile lookup(int ordinal) {
        for (CallProfile callProfile : CallProfile.values()) {
            if (ordinal == callProfile.getOrdinal()) {
                return callProfile;
            }
        }

        return null;
    }

    /**
     * Returns 2, because HD carries the highest ordinal of the three profiles.
     */
    public static int maxOrdinal() {
        return HD.getOrdinal();
    }
}
