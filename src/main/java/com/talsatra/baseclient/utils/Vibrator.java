/*
 * Singleton wrapper over the system vibrator service. Callers pass one of the prebuilt
 * VibrationAttributes, either a single duration or an on/off pattern, to vibrate for one play, or
 * to vibrateWithRepeat, which loops a pattern and posts a timed cancel on a Handler. The one
 * cancel runnable is shared, so a newer repeat request replaces a pending stop and cancel clears
 * it.
 */
package com.talsatra.baseclient.utils;

import android.content.Context;
import android.os.Handler;

import com.talsatra.common.BaseTalsaTraApplication;

public class Vibrator {

    public static final String NONE = "None";
    public static final String SHORT = "Short";
    public static final String LONG = "Long";

    public static final int VIBRATE_DURATION_SHORT = 250;
    public static final int VIBRATE_DURATION_LONG = 250;
    public static final int VIBRATE_DURATION_LONG_2 = 450;
    public static final int VIBRATE_DURATION_NORMAL = 100;

    public static final VibrationAttributes ONE_SHOT_SHORT_VIBRATION = VibrationAttributes.newBuilder()
        .duration(VIBRATE_DURATION_SHORT)
        .build();

    public static final VibrationAttributes ONE_SHOT_LONG_VIBRATION = VibrationAttributes.newBuilder()
        .duration(VIBRATE_DURATION_LONG)
        .build();

    public static final VibrationAttributes ONE_SHOT_NORMAL_VIBRATION = VibrationAttributes.newBuilder()
        .duration(VIBRATE_DURATION_NORMAL)
        .build();

    /**
     * Android reads a pattern as alternating off/on times in ms, starting with a delay: wait 250,
     * buzz 250, pause 250, buzz 250, giving two pulses.
     */
    public static final long[] TWO_SHOT_SHORT_VIBRATION_PATTERN = {VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT};
    public static final VibrationAttributes TWO_SHOT_SHORT_VIBRATION = VibrationAttributes.newBuilder()
        .pattern(TWO_SHOT_SHORT_VIBRATION_PATTERN)
        .build();

    /**
     * Wait 450, buzz 450, pause 250, buzz 450.
     */
    public static final long[] TWO_SHOT_LONG_VIBRATION_PATTERN = {VIBRATE_DURATION_LONG_2, VIBRATE_DURATION_LONG_2, VIBRATE_DURATION_LONG, VIBRATE_DURATION_LONG_2};
    public static final VibrationAttributes TWO_SHOT_LONG_VIBRATION = VibrationAttributes.newBuilder()
        .pattern(TWO_SHOT_LONG_VIBRATION_PATTERN)
        .build();

    public static final long[] TWO_SHOT_NORMAL_VIBRATION_PATTERN = {VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT, VIBRATE_DURATION_SHORT};
    public static final VibrationAttributes TWO_SHOT_NORMAL_VIBRATION = VibrationAttributes.newBuilder()
        .pattern(TWO_SHOT_NORMAL_VIBRATION_PATTERN)
        .build();

    /**
     * Built at class load, which needs the application context to exist already.
     */
    private static Vibrator msInstance = new Vibrator();

    public static Vibrator getInstance() {
        return msInstance;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     */
    private final Handler    mHandler = new Handler();
    private final Runnable   mCancelRunnable = this::cancel;
    private final android.os.Vibrator mVibrator;


    private Vibrator() {
        mVibrator = (android.os.Vibrator)BaseTalsaTraApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(VibrationAttributes vibrationAttributes) {
        vibrate(vibrationAttributes,false);
    }

    /**
     * Only a pattern repeats; a duration-only attribute ignores the repeat flag and stops by
     * itself. Any earlier timed stop is removed first, so the latest timeout wins.
     */
    public void vibrateWithRepeat(VibrationAttributes vibrationAttributes, long timeoutInMs) {
        vibrate(vibrationAttributes,true);
        mHandler.removeCallbacks(mCancelRunnable);
        mHandler.postDelayed(mCancelRunnable, timeoutInMs);
    }

    private void vibrate(VibrationAttributes vibrationAttributes, boolean repeat) {
        final long[] pattern = vibrationAttributes.getPattern();
        if (pattern != null) {
            // -1 plays the pattern once; 0 loops it from its first element until cancelled.
            mVibrator.vibrate(pattern,repeat ? 0 : -1);
        } else {
            mVibrator.vibrate(vibrationAttributes.getDuration());
        }
    }

    /**
     * Also drops the pending timed stop so a stale timer cannot stop a later vibration.
     */
    public void cancel() {
        mVibrator.cancel();
        mHandler.removeCallbacks(mCancelRunnable);
    }

    /**
     * When pattern is non-null it wins and duration is ignored; the array is kept by reference,
     * not copied.
     */
    public static class VibrationAttributes {

        private long duration;
        private long[] pattern;

        private VibrationAttributes(Builder builder) {
            duration = builder.duration;
            pattern = builder.pattern;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getDuration() {
            return duration;
        }

        public long[] getPattern() {
            return pattern;
        }

        public static final class Builder {
            private long duration;
            private long[] pattern;

            private Builder() {
            }

            public Builder duration(long val) {
                duration = val;
                return this;
            }

            public Builder pattern(long[] val) {
                pattern = val;
                return this;
            }

            public VibrationAttributes build() {
                return new VibrationAttributes(this);
            }
        }
    }

}
