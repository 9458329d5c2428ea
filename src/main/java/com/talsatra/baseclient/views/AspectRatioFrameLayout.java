/*
 * A CardView that forces its measured size to a width:height ratio, 4:3 by default or 3:4 after
 * handleOrientation(true). It fits the largest box of that ratio inside the sizes given by the
 * parent's measure specs. It also declines touch events itself.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.cardview.widget.CardView;

/**
 * Frame layout with the possibility of maintaining an aspect ratio
 */
public class AspectRatioFrameLayout extends CardView {

    private static final int LANDSCAPE_WIDTH = 4;
    private static final int LANDSCAPE_HEIGHT = 3;
    private static final int PORTRAIT_WIDTH = 3;
    private static final int PORTRAIT_HEIGHT = 4;
    private int mAspectRatioWidth = LANDSCAPE_WIDTH;
    private int mAspectRatioHeight = LANDSCAPE_HEIGHT;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Let the frame know the current orientation
     */
    public void handleOrientation(final boolean inPortrait) {
        if (inPortrait) {
            setAspectRatio(PORTRAIT_WIDTH, PORTRAIT_HEIGHT);
        } else {
            setAspectRatio(LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT);
        }
    }

    /**
     * Both values must be non-zero because onMeasure divides by each one. requestLayout makes the
     * next measure pass use the new ratio.
     */
    public void setAspectRatio(int widthRatio, int heightRatio) {
        mAspectRatioWidth = widthRatio;
        mAspectRatioHeight = heightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used; their modes are ignored.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Width 1200 at 4:3 gives height 900. If only 800 is available, the width becomes 800*4/3
        // = 1066 (integer division) and the height 800.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int calculatedWidth;
        int finalWidth;
        int finalHeight;
        if (calculatedHeight > originalHeight) {//If height is too big invert calculation
            calculatedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalWidth = calculatedWidth;
            finalHeight = originalHeight;
        } else {//Set height
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        // Passing EXACTLY specs makes the card and its children measure at exactly the computed
        // box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Do nothing. This view does not handle touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves an ACTION_DOWN unconsumed, so the rest of that gesture is not
        // delivered to this view.
        return false;
    }
}
