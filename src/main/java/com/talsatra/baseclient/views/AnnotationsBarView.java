/*
 * Toolbar that swaps between a row of drawing actions and a color palette, reporting picks through
 * two optional callbacks. Tool actions deselect one another except the color action, which opens
 * the palette; palette entries act as a single selection whose last child is a dismiss button left
 * out of selection handling. Picking a color also updates the color action's icon.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.AnimationFactory;
import com.talsatra.common.utils.ResourcesManager;

public class AnnotationsBarView extends ConstraintLayout {
    private ViewGroup colorPaletteView;
    private ViewGroup actionsView;

    private IOnColorPickedListener colorPickerCallback;
    private IOnAddAnnotationView annotationViewAddCallback;

    /**
     * Each constant holds a color resource id, not a resolved color value.
     */
    public enum Color {
        BLUE(R.color.annotation_blue),
        GREEN(R.color.annotation_green),
        YELLOW(R.color.annotation_yellow),
        RED(R.color.annotation_red),
        ORANGE(R.color.annotation_orange);

        private final int mColor;

        Color(int color) {
            mColor = color;
        }

        public int getColor() {
            return mColor;
        }
    }

    public AnnotationsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind();
    }

    private void bind() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_annotation_bar, this, true);
        setBackgroundColor(ResourcesManager.getColor(R.color.black));
        init();
    }

    private void init() {
        initializeViews();
    }

    public void setColorPickerCallback(IOnColorPickedListener callback) {
        colorPickerCallback = callback;
    }

    public void setAnnotationViewAddCallback(IOnAddAnnotationView callback) {
        annotationViewAddCallback = callback;
    }

    private void initializeViews() {
        actionsView = findViewById(R.id.actions_layout);
        for (int i = 0; i < actionsView.getChildCount(); i++) {
            AnnotationBarItemView item = (AnnotationBarItemView) actionsView.getChildAt(i);
            item.setOnClickListener(view -> {
                // Skip for color, it is never mutually exclusive
                if (item.getId() != R.id.action_color) {
                    unSelectAllBut(view.getId(), actionsView);
                }
                // Toggling happens after the others are cleared, so tapping a selected tool
                // deselects it.
                item.onItemSelection();
                // Reported after the toggle, so the freedraw branch reads the new selected state.
                onActionSelection(view.getId());
            });
        }

        colorPaletteView = findViewById(R.id.color_palette_layout);
        // Stops one short because the last child is the dismiss button, not a color.
        for (int i = 0; i < colorPaletteView.getChildCount() - 1; i++) {
            AnnotationBarItemView item = (AnnotationBarItemView) colorPaletteView.getChildAt(i);
            item.setOnClickListener(view -> {
                onColorSelection(view.getId());
                unSelectAllBut(item.getId(), colorPaletteView);
                // Only selects, never deselects, so tapping the current color keeps it selected.
                if (!item.isItemSelected()) item.onItemSelection();
            });
        }
        AnnotationBarItemView paletteDismiss = (AnnotationBarItemView) colorPaletteView
            .getChildAt(colorPaletteView.getChildCount() - 1);
        // Dismiss only routes through onColorSelection to close the palette and never changes
        // selection.
        paletteDismiss.setOnClickListener(view -> onColorSelection(view.getId()));

        ((AnnotationBarItemView) colorPaletteView.getChildAt(2)).onItemSelection(); // Select the default color
    }

    private void unSelectAllBut(int viewId, ViewGroup parent) {
        // Also skips the last child: in the palette that is the dismiss button, and in the actions
        // row the last action is never cleared here.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            AnnotationBarItemView child = (AnnotationBarItemView) parent.getChildAt(i);
            if (child.getId() != viewId) {
                // Uses update rather than onItemSelection, so children already deselected stay
                // deselected.
                child.update(false);
            }
        }
    }

    private void onColorSelection(int viewId) {
        // Looked up on each call so the action's icon can be swapped to match the picked color.
        AnnotationBarItemView action = (AnnotationBarItemView) findViewById(R.id.action_color);
        if (viewId == R.id.color_blue) {
            onColorPick(Color.BLUE);
            action.setContentImage(R.drawable.ic_color_oval_blue);
        } else if (viewId == R.id.color_green) {
            onColorPick(Color.GREEN);
            action.setContentImage(R.drawable.ic_color_oval_green);
        } else if (viewId == R.id.color_yellow) {
            onColorPick(Color.YELLOW);
            action.setContentImage(R.drawable.ic_color_oval_yellow);
        } else if (viewId == R.id.color_red) {
            onColorPick(Color.RED);
            action.setContentImage(R.drawable.ic_color_oval_red);
        } else if (viewId == R.id.color_orange) {
            onColorPick(Color.ORANGE);
            action.setContentImage(R.drawable.ic_color_oval_orange);
        } else if (viewId == R.id.action_dismiss_colors) {
            togglePaletteVisibility();
        }
    }

    private void onColorPick(Color color) {
        if (colorPickerCallback != null) {
            colorPickerCallback.onColorPicked(color);
        }
    }

    private void onActionSelection(int actionId) {
        if (actionId == R.id.action_text ||
            actionId == R.id.action_rect ||
            actionId == R.id.action_oval ||
            actionId == R.id.action_arrow) {

            onActionPick(actionId, false);
        } else if (actionId == R.id.action_freedraw) {
            AnnotationBarItemView freeDrawView = (AnnotationBarItemView) actionsView.findViewById(actionId);
            // Freedraw passes its own new selected state as the usePhoneScreen flag; the other
            // tools always pass false.
            onActionPick(actionId, freeDrawView.isItemSelected());
        } else if (actionId == R.id.action_color) {
            togglePaletteVisibility();
        }
    }

    private void onActionPick(int actionId, boolean usePhoneScreen) {
        // Copied to a local before the null check and the call.
        IOnAddAnnotationView listener = annotationViewAddCallback;
        if (listener != null) {
            listener.onAnnotationAdded(actionId, usePhoneScreen);
        }
    }

    private void togglePaletteVisibility() {
        // Palette visibility decides the direction: if hidden, it slides in and the actions slide
        // out, otherwise the reverse.
        if (colorPaletteView.getVisibility() == View.GONE) {
            animateIn(colorPaletteView);
            animateOut(actionsView);
        } else {
            animateOut(colorPaletteView);
            animateIn(actionsView);
        }
    }

    public void resetToDefault() {
        // Passes -1 as the id to keep; children whose id differs are deselected, the last child
        // excepted.
        unSelectAllBut(-1, actionsView);
        animateOut(colorPaletteView);
        animateIn(actionsView);
    }

    private void animateOut(View view) {
        // Slides by the view's own measured height, and the view is set GONE only when the slide
        // ends.
        final int amount = view.getMeasuredHeight();
        AnimationFactory.animateOutOfViewY(view, amount,
            () -> {
            },
            () -> view.setVisibility(View.GONE));
    }

    private void animateIn(View view) {
        AnimationFactory.animateInToViewY(
            view,
            () -> view.setVisibility(View.VISIBLE),
            () -> {
            });
    }

    public interface IOnAddAnnotationView {
        void onAnnotationAdded(int actionId, boolean usePhoneScreen);
    }

    public interface IOnColorPickedListener {
        void onColorPicked(Color color);
    }

}
