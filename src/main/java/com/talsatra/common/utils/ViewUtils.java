/*
 * Static helpers for routine Android view work: batch visibility, enablement and alpha changes
 * over varargs of views, check-state changes that bypass the change listener, ConstraintLayout
 * ratio changes, ellipsis detection, badge show and hide animation, and bitmap drawing onto a
 * surface. Nothing is kept between calls; each helper acts only on the views passed to it.
 */
package com.talsatra.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class ViewUtils {
    /**
     * Leading "W, " names the width as the constrained side in ConstraintLayout's ratio syntax, to
     * be followed by a ratio for changeViewDimensionRatio.
     */
    public static final String DIMENSION_RATIO_STRING = "W, ";

    public static void linkCheckBoxWithTextView(final CompoundButton checkBox, final TextView textView) {
        // Toggling through setChecked means the box's own change listener fires as it would on a
        // direct tap.
        textView.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
    }

    public static void hideViews(View ...views) {
        updateViewsVisibility(View.GONE, views);
    }

    public static void showViews(View ...views) {
        updateViewsVisibility(View.VISIBLE, views);
    }

    public static void invisViews(View ...views) {
        updateViewsVisibility(View.INVISIBLE, views);
    }

    /**
     * GONE frees the view's layout space while INVISIBLE keeps it; a null element throws
     * NullPointerException.
     */
    private static void updateViewsVisibility(int visibility, View ...views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Sets CheckBox's check silently (change listener won't be triggered)
     */
    public static void setCheckedSilently(CheckBox checkBox, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, boolean isChecked) {
        // The listener must be passed back in because CompoundButton has no getter for it;
        // detaching, setting, then reattaching keeps this change from being reported.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Sets CompoundButton's check silently (change listener won't be triggered)
     */
    public static void setCheckedSilently(CompoundButton compoundChecker, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, boolean isChecked) {
        // The CheckBox overload is picked for CheckBox arguments; this one covers other
        // CompoundButtons with the same detach-set-reattach order.
        compoundChecker.setOnCheckedChangeListener(null);
        compoundChecker.setChecked(isChecked);
        compoundChecker.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public static void changeViewDimensionRatio(View view, String newAspectRatio) {
        // The cast throws ClassCastException unless the parent gives ConstraintLayout params;
        // setting the params again requests a layout so the new ratio applies.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.dimensionRatio = newAspectRatio;
        view.setLayoutParams(layoutParams);
    }

    public static void setHalfAlpha(View ...views) {
        updateViewsAlpha(0.5f, views);
    }

    public static void setQuarterAlpha(View ...views) {
        updateViewsAlpha(0.25f, views);
    }

    public static void setFullAlpha(View ...views) {
        updateViewsAlpha(1, views);
    }

    /**
     * The helpers above pass 0.5, 0.25 and 1; alpha changes only drawing, not layout or touch
     * handling.
     */
    private static void updateViewsAlpha(float alpha, View ...views) {
        for (View view : views) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Check if a TextView is ellipsized
     * @return true if is ellipsized
     */
    public static boolean checkTextViewElliplsizedSimple(TextView textView, String originalText) {
        // getLayout() is null before the first layout pass, so an unmeasured view reports false;
        // the case-insensitive compare treats text that differs only in case as not ellipsized.
        Layout layout = textView.getLayout();
        if (layout != null) {
            return !layout.getText().toString().equalsIgnoreCase(originalText);
        }
        return false;
    }

    public static void invalidateViewBadgeCount(@Nullable View countContainer, @Nullable TextView countTextView, int count, boolean hideCount) {
        // Nothing happens if either view is null. A nonzero count updates the text first, then
        // pops the container in only from GONE, so an INVISIBLE container stays hidden; zero pops
        // it out only while it is VISIBLE.
        if (countContainer != null && countTextView != null) {
            if (hideCount) {
                count = 0;
            }
            if (count == 0) {
                if (countContainer.getVisibility() == View.VISIBLE) {
                    AnimationFactory.popOut(countContainer);
                }
            } else {
                countTextView.setText(String.valueOf(count));
                if (countContainer.getVisibility() == View.GONE) {
                    AnimationFactory.popIn(countContainer);
                }
            }
        }
    }

    public static void invalidateViewBadgeCount(TextView countTextView, int count) {
        // The TextView acts as its own container, so the label itself appears and disappears.
        invalidateViewBadgeCount(countTextView, countTextView, count, false);
    }

    public static void invalidateViewBadgeCount(TextView countTextView, boolean hideCount) {
        // The count is always 0, so this overload only hides: even with hideCount false it pops a
        // visible view out.
        invalidateViewBadgeCount(countTextView, countTextView, 0, hideCount);
    }
	
    public static void drawBitmapOnSurface(SurfaceHolder holder, Bitmap bitmap, Paint paint) {
        Canvas canvas = null;
        try {
            // If lockCanvas returns null, drawBitmap throws and the catch logs it; finally unlocks
            // and posts only a canvas that was actually locked.
            canvas = holder.lockCanvas(null);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (Exception e) {
            Log.e("ViewUtils", "Failed to draw frame on surface", e);
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
