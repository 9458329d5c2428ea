/*
 * Wraps a RelativeLayout so that one registered TouchEventInterceptor sees each touch event that
 * passes through this layout on its way to the children, while the children still receive and
 * handle those events.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/* RelativeLayout that reports intercepted touch events to a listener without consuming them */
public class HUDLayout extends RelativeLayout
{

    /**
     * Optional, and may stay null; when null, interception does nothing beyond normal dispatch.
     */
    private TouchEventInterceptor mInterceptTouchEventListener;

    public HUDLayout(Context context)
    {
        super(context);
    }

    public HUDLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility)
    {
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    public void setOnInterceptTouchEventListener(TouchEventInterceptor listener)
    {
        this.mInterceptTouchEventListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Copied into a local so the null check and the call use the same reference even if the
        // listener is replaced in between.
        TouchEventInterceptor listener = this.mInterceptTouchEventListener;
        if(listener != null)
        {
            listener.onTouchIntercepted(ev);
        }

        // Always return false;
        return false;
    }
}
