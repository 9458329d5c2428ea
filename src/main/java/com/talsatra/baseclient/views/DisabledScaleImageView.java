/*
 * A subsampling image view that ignores all touch input, so it only displays the image.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class DisabledScaleImageView extends SubsamplingScaleImageView {


    public DisabledScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DisabledScaleImageView(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false consumes nothing, so no zoom or pan happens.
        return false;
    }
}
