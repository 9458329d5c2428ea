/*
 * ViewPager whose swiping can be turned off: while mAllowSwiping is false, both touch hooks return
 * false without calling super, so the pager neither intercepts nor handles drags.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MainViewPager extends ViewPager {

    boolean mAllowSwiping = true;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit skips super entirely when swiping is off.
        return mAllowSwiping && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAllowSwiping && super.onTouchEvent(event);
    }

    public void setAllowSwiping(boolean allowSwiping) {
        mAllowSwiping = allowSwiping;
    }
}
