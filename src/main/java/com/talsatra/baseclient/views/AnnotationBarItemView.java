/*
 * An image button for the annotation toolbar that shows selection either by tinting its image or
 * by popping in a check mark, chosen by the selection_mode attribute. Images and an always-checked
 * flag come from XML attributes; update stores the selected state and refreshes the visuals, and
 * onItemSelection flips it.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;

public class AnnotationBarItemView extends FrameLayout {
    private static final String TAG = "AnnotationBarItemView";

    /**
     * Compared with the string read from selection_mode; any other value, such as SELECTION_NONE,
     * changes state without visual feedback.
     */
    public static final String SELECTION_TINT = "0";
    public static final String SELECTION_CHECK = "1";
    public static final String SELECTION_NONE = "2";

    private static final int TOGGLE_ANIMATION_DURATION_IN = 350;
    private static final int TOGGLE_ANIMATION_DURATION_OUT = 150;

    private ImageView content;
    private ImageView checked;

    private String selectionStyle;
    private boolean selected;

    public AnnotationBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first so content and checked exist before the attributes are
        // applied.
        bind();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnnotationBarViewItem, 0, 0);
        try {
            int contentImage = a.getResourceId(R.styleable.AnnotationBarViewItem_content_image, 0);
            // Without a checked_image attribute, the accept icon is used.
            int checkImage = a.getResourceId(R.styleable.AnnotationBarViewItem_checked_image, R.drawable.ic_accept);
            boolean alwaysChecked = a.getBoolean(R.styleable.AnnotationBarViewItem_always_checked, false);

            // The layout must set selection_mode, since update switches on this string.
            selectionStyle = a.getString(R.styleable.AnnotationBarViewItem_selection_mode);

            content.setImageResource(contentImage);
            checked.setImageResource(checkImage);

            // Shows the check mark fully scaled without changing selected, so the item looks
            // checked from the start.
            if (alwaysChecked) {
                checked.setVisibility(VISIBLE);
                checked.setScaleX(1);
                checked.setScaleY(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to obtain attrs", e);
        } finally {
            // The TypedArray must be recycled after use.
            a.recycle();
        }
    }

    private void bind() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_annotation_bar_item, this, true);
        setBackgroundResource(R.drawable.bg_annotation_view_item);

        content = (ImageView) findViewById(R.id.item_image);
        checked = (ImageView) findViewById(R.id.checked_image);
    }

    /**
     * Triggered on click, used to invert the selected state.
     */
    public void onItemSelection() {
        update(!selected);
    }

    /**
     * Sets the selected state of the item and updates UI accordingly.
     * @param selected New item's selected state
     */
    public void update(boolean selected) {
        this.selected = selected;

        switch (selectionStyle) {
            case SELECTION_CHECK:
                toggleChecked(selected);
                break;
            case SELECTION_TINT:
                tintView(selected);
                break;
        }
    }

    public boolean isItemSelected() {
        return selected;
    }

    /**
     * Tints the content depending on its selected state.
     */
    private void tintView(boolean selected) {
        Drawable drawable = content.getDrawable();
        int color = selected ? ResourcesManager.getColor(R.color.talsatra_yellow) : Color.WHITE;
        // SRC_ATOP recolors the drawable's opaque pixels and keeps its shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Toggles checked view depending on selected state.
     */
    private void toggleChecked(boolean selected) {
        // Grows with overshoot over 350 ms when selecting and shrinks with anticipation over 150
        // ms when deselecting.
        checked.animate()
            .scaleX(selected ? 1 : 0)
            .scaleY(selected ? 1 : 0)
            .setInterpolator(selected ? new OvershootInterpolator() : new AnticipateInterpolator())
            .setDuration(selected ? TOGGLE_ANIMATION_DURATION_IN : TOGGLE_ANIMATION_DURATION_OUT)
            .withStartAction(() -> {
                // Made visible before scaling up and hidden only after scaling down, so both
                // animations can be seen.
                if (selected) {
                    checked.setVisibility(VISIBLE);
                }
            })
            .withEndAction(() -> {
                if (!selected) {
                    checked.setVisibility(GONE);
                }
            }).start();
    }

    public void setContentImage(int imageRes) {
        content.setImageResource(imageRes);
    }
}
