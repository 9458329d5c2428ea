package com.renvevex.lime.hlsdk.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Fade helpers for overlay views. A fade-in makes the view visible first; a fade-out leaves it
 * GONE at the end. The callback hears whether the fade ran to its end or was canceled.
 */
public class AnimUtils {

    public interface AnimationCallback {
        void onAnimationEnd(View view);

        void onAnimationCancel(View view);
    }

    private static final int SHUTTER_FLASH_FRAME_MS = 60;

    public static void fadeIn(View view, int durationMs) {
        fadeIn(view, durationMs, 0, null);
    }

    public static void fadeIn(View view, int durationMs, int delayMs, AnimationCallback callback) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setStartDelay(delayMs).setDuration(durationMs)
                .setListener(listener(view, callback, false));
    }

    public static void fadeOut(View view, long delayMs, int durationMs) {
        fadeOut(view, delayMs, durationMs, null);
    }

    public static void fadeOut(View view, long delayMs, int durationMs, AnimationCallback callback) {
        view.animate().cancel();
        view.animate().alpha(0f).setStartDelay(delayMs).setDuration(durationMs)
                .setListener(listener(view, callback, true));
    }

    /**
     * Background of the screen capture button: pressing it flashes the button white.
     */
    public static AnimatedStateListDrawable createScreenCaptureAnimation(Context context) {
        GradientDrawable idle = oval(Color.TRANSPARENT);
        GradientDrawable pressed = oval(Color.argb(128, 255, 255, 255));
        AnimationDrawable flash = new AnimationDrawable();
        flash.addFrame(oval(Color.WHITE), SHUTTER_FLASH_FRAME_MS);
        flash.addFrame(pressed, SHUTTER_FLASH_FRAME_MS);
        flash.setOneShot(true);

        AnimatedStateListDrawable drawable = new AnimatedStateListDrawable();
        int pressedId = 1;
        int idleId = 2;
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed, pressedId);
        drawable.addState(new int[0], idle, idleId);
        drawable.addTransition(idleId, pressedId, flash, false);
        return drawable;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private static Animator.AnimatorListener listener(View view, AnimationCallback callback, boolean hideAtEnd) {
        return new AnimatorListenerAdapter() {
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
                if (callback != null) callback.onAnimationCancel(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) return;
                if (hideAtEnd) view.setVisibility(View.GONE);
                if (callback != null) callback.onAnimationEnd(view);
            }
        };
    }
}
