/*
 * RecyclerView decoration that draws the theme's listDivider drawable after each visible child and
 * reserves room for it. In vertical mode it reserves the drawable's intrinsic height below each
 * item and draws a strip across the parent's padded width, optionally inset by left and right
 * paddings given in dp. In horizontal mode it reserves the intrinsic width to the right of each
 * item and draws a strip down the parent's padded height.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;
    /**
     * Only listDivider is requested, so index 0 of the TypedArray is that drawable.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };
    /**
     * -1 marks a padding as unset; only the four-argument constructor replaces both with pixel
     * values.
     */
    private int leftPadding = -1;
    private int rightPadding = -1;
    private int mOrientation;
    private Drawable mDivider;

    public DividerItemDecoration(Context context, int orientation) {
        // The theme must supply listDivider, as every draw and offset method calls methods on
        // mDivider; the TypedArray is recycled right after reading, as the framework requires.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    public DividerItemDecoration(Context context, int orientation, int leftPadding, int rightPadding) {
        this(context, orientation);
        // Paddings arrive in dp and are stored as pixels truncated toward zero, e.g. 16 dp at
        // density 2.0 becomes 32 px.
        this.leftPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, leftPadding, context.getResources().getDisplayMetrics());
        this.rightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                rightPadding, context.getResources().getDisplayMetrics());
    }

    public void setOrientation(int orientation) {
        // Rejecting every other value lets onDraw treat any non-vertical orientation as
        // horizontal.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (mOrientation == VERTICAL_LIST) {
            // Padded drawing is used only when both paddings were set; with the two-argument
            // constructor both stay -1.
            if (leftPadding == -1 || rightPadding == -1) {
                drawVertical(c, parent);
            } else {
                drawVertical(c, parent, leftPadding, rightPadding);
            }
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts just below the child's bottom margin and is as tall as the
            // drawable, e.g. a child ending at 200 px with an 8 px margin and a 2 px divider gets
            // a strip from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent, int leftPadding, int rightPadding) {
        // Same as the plain version except for the side insets, e.g. width 1080, no parent padding
        // and 32 px on each side give left 32 and right 1048.
        final int left = parent.getPaddingLeft() + leftPadding;
        final int right = parent.getWidth() - parent.getPaddingRight() - rightPadding;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirror of vertical drawing: the strip begins after the child's right margin and is
            // as wide as the drawable.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Space is reserved after every item, the last one included, in the list's direction.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
