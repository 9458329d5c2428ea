/*
 * An ImageView that, when both the portrait_height and landscape_width attributes are set, always
 * takes landscape_width as its width and derives its height from the drawable. A drawable taller
 * than it is wide gets portrait_height. Any other drawable gets the height that keeps its own
 * aspect ratio. In every other case it measures like a normal ImageView.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.talsatra.baseclient.R;

/**
 * Image view that will keep the ratio based on the aspect ratio of the image
 */

public class AspectRatioView extends AppCompatImageView {

    private static final String LOG_TAG = "AspectRatioView";
    /**
     * Zero also means "attribute not set", so an explicit 0 in XML disables the custom sizing.
     */
    private static final int DEFAULT_PX_DIMENSION = 0;

    private int mPortraitHeight;
    private int mLandscapeWidth;

    public AspectRatioView(final Context context) {
        super(context);
        // Without attributes both dimensions stay 0, so views built in code always use the default
        // measuring.
        init(null);
    }

    public AspectRatioView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AspectRatioView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioView);
        try {
            mPortraitHeight = array.getDimensionPixelSize(R.styleable.AspectRatioView_portrait_height, DEFAULT_PX_DIMENSION);
            mLandscapeWidth = array.getDimensionPixelSize(R.styleable.AspectRatioView_landscape_width, DEFAULT_PX_DIMENSION);
        } finally {
            // recycle() runs in finally so the TypedArray is returned even if reading fails.
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Falls back when either dimension is missing or there is no drawable to take a ratio
        // from.
        if (mPortraitHeight == DEFAULT_PX_DIMENSION || mLandscapeWidth == DEFAULT_PX_DIMENSION || getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The parent's measure specs are ignored in this branch; the size comes only from the
        // attributes and the drawable.
        try {
            final Drawable d = getDrawable();
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();
            if (dHeight > dWidth) {
                setMeasuredDimension(mLandscapeWidth, mPortraitHeight);
            } else {
                // With landscape_width 600 and a 1600x900 drawable, height = 600*900/1600 = 337.
                final int height = mLandscapeWidth * dHeight / dWidth;
                setMeasuredDimension(mLandscapeWidth, height);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
