/*
 * A SwipeRefreshLayout that applies an optional progress_color attribute as the spinner's only
 * color.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.baseclient.R;

public class ColorSwipeRefreshLayout extends SwipeRefreshLayout {

    public ColorSwipeRefreshLayout(final Context context) {
        this(context, null);
    }

    public ColorSwipeRefreshLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorSwipeRefreshLayout, 0, 0);
        final int type = a.getColor(R.styleable.ColorSwipeRefreshLayout_progress_color, 0); // 0 when the attribute is not set
        // Fully transparent black is indistinguishable from "not set", so that color can never be
        // applied.
        if (type != 0) {
            setColorSchemeColors(type);
        }
        // The TypedArray is recycled on every path because no exit comes before this line.
        a.recycle();
    }
}
