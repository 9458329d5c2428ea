/*
 * Builds and starts view animations as static helpers: scale pops, alpha blinks, slide-and-fade
 * shows and hides, circular reveals, a drawer toggle arrow sweep, and progress and height tweens.
 * Some methods return an unstarted ObjectAnimator for the caller to start or combine. Others start
 * a ViewPropertyAnimator or ValueAnimator themselves. The show and hide pairs work by toggling
 * visibility around the animation: initShowOut hides a view before its first draw, showIn slides
 * it up into place, and showOut slides it down and makes it GONE at the end. popIn and popOut do
 * the same with scale.
 */
package com.talsatra.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talsatra.fieldbitcommon.R;

/**
 * This class creates animations
 */
public class AnimationFactory {

    /**
     * Milliseconds. Used by Duration.LONG and directly by the inflate-deflate pulse.
     */
    private static final int LONG_DURATION = 1000;

    /**
     * Peak scale of the inflate-deflate pulse: the view grows to 140% of its size before shrinking
     * back.
     */
    private static final float INFLATE_RATIO = 1.4f;
    /**
     * Public alpha endpoints a caller can pass to getBlinkAnimator. With them a blink swings
     * between full opacity and 20% opacity.
     */
    public static final float BLINK_DEFAULT_FROM_ALPHA = 1f;
    public static final float BLINK_DEFAULT_TO_ALPHA = 0.2f;

    /**
     * Durations here are in milliseconds. popIn and popOut use 220 ms.
     */
    private static final int POP_ANIMATION_DURATION = 220;
    private static final int NORMAL_DURATION = 550;
    private static final int SHORT_DURATION = 400;
    /**
     * Shared by showIn, showOut and searchReveal.
     */
    private static final int SEARCH_REVEAL_DURATION = 150;
    private static final int DRAWER_TOGGLE_ANIMATION_DURATION = 300;

    /**
     * Named durations accepted by the scale and blink factories. SHORT, NORMAL and LONG map to
     * 400, 550 and 1000 ms.
     */
    public enum Duration {
        SHORT(SHORT_DURATION),
        NORMAL(NORMAL_DURATION),
        LONG(LONG_DURATION);

        private long mDuration;

        Duration(int i) {
            mDuration = i;
        }

        public long getDurationMs() {
            return mDuration;
        }
    }

    /**
     * Returns an unstarted animator that scales both axes from 1 to 1.4 over 1000 ms. With one
     * REVERSE repeat it then scales back to 1 over another 1000 ms, so one full pulse takes two
     * seconds.
     */
    public static ObjectAnimator getInflateDeflateAnimation(View v) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, INFLATE_RATIO);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, INFLATE_RATIO);
        ObjectAnimator scaleInflateDownAnimation = ObjectAnimator.ofPropertyValuesHolder(v, scaleX, scaleY);
        scaleInflateDownAnimation.setInterpolator(new DecelerateInterpolator());
        scaleInflateDownAnimation.setRepeatCount(1);
        scaleInflateDownAnimation.setDuration(LONG_DURATION);
        scaleInflateDownAnimation.setRepeatMode(ValueAnimator.REVERSE);
        return scaleInflateDownAnimation;
    }

    /**
     * Grows the view from scale 0 to 1. The returned animator is not started.
     */
    public static ObjectAnimator getInflateAnimation(View v, Duration animationDuration) {
        return getScaleAnimator(v, 0, 1, animationDuration);
    }

    public static ObjectAnimator getDeflateAnimation(View v, Duration animationDuration) {
        return getScaleAnimator(v, 1, 0, animationDuration);
    }

    /**
     * Shared by the inflate and deflate factories. The int scales are widened to float, and no
     * interpolator is set, so the animator's default one applies.
     */
    private static ObjectAnimator getScaleAnimator(View v, int startScale, int endScale, Duration animationDuration) {
        ObjectAnimator deflateAnimation;
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", startScale, endScale);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", startScale, endScale);
        deflateAnimation = ObjectAnimator.ofPropertyValuesHolder(v, scaleX, scaleY);
        deflateAnimation.setDuration(animationDuration.getDurationMs());
        return deflateAnimation;
    }

    /**
     * Starts at once. Only an end value is given to ofInt, so the bar's progress tweens from its
     * current value to the target over 550 ms.
     */
    public static void animateProgressbar(ProgressBar progressBar, int progress) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress);
        progressAnimator.setDuration(NORMAL_DURATION);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    /**
     * Returns an unstarted alpha animator that repeats forever, reversing each cycle. With from 1,
     * to 0.2 and Duration.SHORT, the view fades down for 400 ms, then back up for 400 ms, until
     * the caller cancels it.
     */
    public static ObjectAnimator getBlinkAnimator(View v, float from, float to, Duration blinkDuration) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", from, to);
        objectAnimator.setDuration(blinkDuration.getDurationMs());
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        return objectAnimator;
    }

    /**
     * Places the view one full height below its laid-out position at zero alpha, then slides it up
     * and fades it in over 150 ms. The height must already be measured; a view whose height is 0
     * only fades in.
     */
    public static void showIn(final View myView) {
        myView.setVisibility(View.VISIBLE);
        myView.setAlpha(0f);

        myView.setTranslationY(myView.getHeight());

// Slide the view up into place while fading it in to full opacity.
        myView.animate().setDuration(SEARCH_REVEAL_DURATION).translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1f).start();
    }

    /**
     * Defers the hidden state to the first pre-draw pass, when the height is known after layout.
     * The listener removes itself so it runs once, and leaves the view GONE, transparent and
     * shifted down by its height, matching the end state of showOut.
     */
    public static void initShowOut(final View v) {
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                v.setVisibility(View.GONE);
                v.setTranslationY(v.getHeight());
                v.setAlpha(0);
                return true;
            }
        });
    }

    /**
     * Resets the view to visible and in place, then slides it down by its height while fading out
     * over 150 ms. It is made GONE when the animation ends, so it stops taking layout space.
     */
    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);

        v.animate().setDuration(SEARCH_REVEAL_DURATION).translationY(v.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0).start();
    }

    /**
     * When goingOpen is true the offset animates from 0 to 1, otherwise from 1 to 0. Each frame
     * passes the offset to the toggle; the DrawerLayout is only handed to the toggle and is not
     * opened or closed here.
     */
    public static void animateDrawerNavigation(final DrawerLayout drawerLayout, final ActionBarDrawerToggle drawerToggle, boolean goingOpen) {
        //Drive the toggle arrow by setting the drawer slide offset programmatically

        ValueAnimator va = ValueAnimator
                //Depends if user want to open or close drawer
                .ofFloat(goingOpen ? 0 : 1, goingOpen ? 1 : 0);
        int mDuration = DRAWER_TOGGLE_ANIMATION_DURATION;
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat values arrive boxed as Float, hence the cast.
                float slideOffset = (Float) animation.getAnimatedValue();
                drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
            }
        });
        va.setInterpolator(new DecelerateInterpolator());
        va.setDuration(mDuration);
        va.start();
    }

    public static void popOut(final View view) {
        popOut(view, true);
    }

    /**
     * If the view is already GONE, any running view animation is cancelled and the method recurses
     * once with retry false. That pass sees GONE again and returns, so nothing is scaled. The flag
     * caps the recursion at one level.
     */
    private static void popOut(final View view, final boolean retry) {
        if (view.getVisibility() == View.GONE) {
            if ((view.animate() != null) && retry) {
                view.animate().cancel();
                view.clearAnimation();
                popOut(view, false);
            }
            return;
        }
        // Scales both axes to 0 over 220 ms. AnticipateInterpolator first swells the view slightly
        // before shrinking it.
        view.animate().
                scaleX(0).
                scaleY(0).
                setDuration(POP_ANIMATION_DURATION).setInterpolator(new AnticipateInterpolator()).
                setListener(new AnimatorListenerAdapter() {
                                // A cancelled pop-out restores full scale. withEndAction runs only
                                // on a normal end, so after a cancel the view stays visible.
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    view.setScaleX(1);
                                    view.setScaleY(1);
                                }
                            }
                ).
                withEndAction(() -> view.setVisibility(View.GONE)).
                start();
    }

    public static void popIn(final View view) {
        popIn(view, true);
    }

    /**
     * Mirrors popOut: for an already VISIBLE view, the running animation is only cancelled, once,
     * through the retry flag.
     */
    private static void popIn(final View view, final boolean retry) {
        if (view.getVisibility() == View.VISIBLE) {
            if ((view.animate() != null) && retry) {
                view.animate().cancel();
                view.clearAnimation();
                popIn(view, false);
            }
            return;
        }
        // Grows to scale 1 with OvershootInterpolator, which passes 1 briefly before settling. The
        // growth shows only if the scale starts below 1, as popOut or a cancelled popIn leave it.
        view.animate().
                scaleX(1).
                scaleY(1).
                setDuration(POP_ANIMATION_DURATION).
                setInterpolator(new OvershootInterpolator()).
                setListener(new AnimatorListenerAdapter() {
                    // On cancel, the view returns to the hidden, zero-scale state that popIn
                    // starts from.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setVisibility(View.GONE);
                        view.setScaleX(0);
                        view.setScaleY(0);
                    }
                }).
                withStartAction(() -> view.setVisibility(View.VISIBLE)).
                start();
    }

    /**
     * Plays a circular reveal or hide of the view, centred on an action-bar button slot, and
     * adjusts the parent's elevation. The parent is raised before a show starts and dropped to 0
     * after a hide ends.
     */
    public static void searchReveal(final View myView, int okButtonsCount, boolean withOverflow,
                                    boolean isShow, AnimatorListenerAdapter animatorListenerAdapter) {

        // Circular reveal needs an attached view, so a null or detached view is skipped and no
        // listener is called.
        if ((myView == null) || !ViewCompat.isAttachedToWindow(myView)) {
            return;
        }

        // get the center for the clipping circle
        int right = myView.getWidth();
        // Moves the centre left to the middle of the rightmost of okButtonsCount buttons. With a
        // 48 px button width and 2 buttons the offset is 2*48 - 48/2 = 72, so a 360 px wide view
        // gets cx 288.
        if (okButtonsCount > 0) {
            int marginRightOfLastButton = okButtonsCount * ResourcesManager.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material);
            marginRightOfLastButton = marginRightOfLastButton - (ResourcesManager.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) / 2;
            right = right - marginRightOfLastButton;
        }
        // The overflow button width is subtracted too, shifting the centre further left.
        if (withOverflow) {
            int marginRightOfLastButton = ResourcesManager.getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);
            right = right - marginRightOfLastButton;
        }

        int cx = right;
        // The centre sits at half the height, and the radius equals cx, the distance from the
        // centre to the left edge at that height.
        int cy = myView.getHeight() / 2;

        // get the final radius for the clipping circle
        float finalRadius = cx;

        final Animator searchAnimator;
        // A show grows the clip radius from 0 to finalRadius; a hide shrinks it back to 0.
        if (isShow) {
            searchAnimator = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        } else {
            searchAnimator = ViewAnimationUtils.createCircularReveal(myView, cx, cy, finalRadius, 0);
        }
        searchAnimator.setDuration(SEARCH_REVEAL_DURATION);
        searchAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                //hide the view only after the animation ends
                if (!isShow) {
                    // On a hide, the view becomes GONE only once the shrinking circle finishes, so
                    // the animation is seen; on a show this listener does nothing.
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.GONE);
                    View parent = (View) myView.getParent();
                    AndroidUtils.elevate(parent, 0);
                }
            }
        });

        // The caller's listener is added after the internal one.
        if (animatorListenerAdapter != null) {
            searchAnimator.addListener(animatorListenerAdapter);
        }

        searchAnimator.setInterpolator(new LinearInterpolator());

        // make the view visible and start the animation
        if (isShow) {
            // On a show, the view must be visible before the reveal starts, because the reveal
            // clips a view that is drawn. The parent is raised to elevation 6.
            myView.setVisibility(View.VISIBLE);
            View parent = (View) myView.getParent();
            AndroidUtils.elevate(parent, 6);
        }

        // start the animation
        searchAnimator.start();
    }

    /**
     * Returns the view to its laid-out Y position and full opacity, decelerating. No duration is
     * set, so the ViewPropertyAnimator default applies. onStart and onEnd run at the start and at
     * a normal end.
     */
    public static void animateInToViewY(View viewToAnimate, Runnable onStart, Runnable onEnd) {
        viewToAnimate.animate().
                translationY(0).
                setInterpolator(new DecelerateInterpolator()).
                alpha(1).
                withStartAction(onStart).
                withEndAction(onEnd).
                start();
    }

    /**
     * Horizontal counterpart of animateInToViewY.
     */
    public static void animateInToViewX(View viewToAnimate, Runnable onStart, Runnable onEnd) {
        viewToAnimate.animate().
                translationX(0).
                setInterpolator(new DecelerateInterpolator()).
                alpha(1).
                withStartAction(onStart).
                withEndAction(onEnd).
                start();
    }


    /**
     * Accelerates the view to translationY end, in pixels from its laid-out position, while fading
     * it out. The view is not hidden at the end, so visibility is left to onEnd.
     */
    public static void animateOutOfViewY(View viewToAnimate, int end, Runnable onStart, Runnable onEnd) {
        viewToAnimate.animate().
                translationY(end).
                setInterpolator(new AccelerateInterpolator()).
                alpha(0).
                withStartAction(onStart).
                withEndAction(onEnd).
                start();
    }

    /**
     * Horizontal counterpart of animateOutOfViewY.
     */
    public static void animateOutOfViewX(View viewToAnimate, int end, Runnable onStart, Runnable onEnd) {
        viewToAnimate.animate().
                translationX(end).
                setInterpolator(new AccelerateInterpolator()).
                alpha(0).
                withStartAction(onStart).
                withEndAction(onEnd).
                start();
    }

    /**
     * Tweens the layout height from the current measured height to end pixels over 400 ms. Each
     * frame writes layoutParams.height and sets the params again, so the parent lays the view out
     * anew. The view must already have LayoutParams.
     */
    public static void animateViewHeightTo(View viewToAnimate, int end) {
        ValueAnimator va = ValueAnimator.ofInt(viewToAnimate.getMeasuredHeight(), end);

        va.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
            layoutParams.height = animatedValue;
            viewToAnimate.setLayoutParams(layoutParams);
        });
        va.setDuration(SHORT_DURATION);
        va.start();
    }
}
