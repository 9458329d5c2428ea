/*
 * Base type for in-call touch handlers, each receiving an event, a rectangle, a lock session and a
 * route, and returning a boolean.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.renvevex.lime.hlsdk.models.gss.locks.LockSessionBase;

public abstract class InCallGestureHandler<T extends LockSessionBase>
{

    /**
     * Main method for gesture handling
     */
    public abstract boolean onTouchEvent(MotionEvent ev, Rect rect, T session, GestureRouter.Route route);

}
