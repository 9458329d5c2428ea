package com.renvevex.lime.misc;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Alpha animations for showing and swapping views.
 */
public final class AnimUtils {

    private AnimUtils() {
    }

    /**
     * Fades {@code to} in while {@code from} fades out; {@code from} is GONE at the end.
     */
    public static void crossFadeViews(View from, View to, int duration) {
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        to.animate().alpha(1f).setDuration(duration).setListener(null);
        from.animate().alpha(0f).setDuration(duration)
                .withEndAction(() -> from.setVisibility(View.GONE));
    }

    /**
     * Makes the view visible and fades it in after {@code delay} ms; {@code endAction} may be null.
     */
    public static void fadeIn(View view, int duration, int delay, Runnable endAction) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = view.animate().alpha(1f).setDuration(duration).setStartDelay(delay);
        if (endAction != null) {
            animator.withEndAction(endAction);
        }
    }
}
