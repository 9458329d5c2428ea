/*
 * Fades and shrinks the page entering from the right while the page on the left stays full-size
 * and opaque. Position 0 is centred, -1 one page left, 1 one page right.
 */
package com.talsatra.baseclient.utils.animation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.common.utils.Log;

public class FadePageTransformer implements ViewPager.PageTransformer {

    private static final String TAG = FadePageTransformer.class.getSimpleName();

    @Override
    public void transformPage(@NonNull View page, float position) {

        Log.d(TAG, "transformPage: " + position);

        if (position < -1) {
            page.setAlpha(0.5f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // At 0.5 the page shifts back half its width, cancelling the pager's scroll, with
            // alpha and scale 0.5.
            page.setTranslationX(-position * page.getWidth());
            page.setAlpha(1 - Math.abs(position));
            page.setScaleX(1 - Math.abs(position));
            page.setScaleY(1 - Math.abs(position));
        } else {
            page.setAlpha(0);
        }
    }
}
