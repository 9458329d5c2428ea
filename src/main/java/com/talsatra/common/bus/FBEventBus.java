/*
 * Holds one app-wide EventBus built separately from the default bus, and adds a sticky post that
 * reports when nobody consumed the event. A subscriber consumes the event by removing the sticky.
 * A main-thread Handler checks for it again after 300 ms.
 */
package com.talsatra.common.bus;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

public class FBEventBus {

    private static final String TAG = FBEventBus.class.getSimpleName();
    private static final int CONSUME_CHECK_DELAY = 300;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final EventBus FB_EVENT_BUS = EventBus.builder().build();

    private FBEventBus () {}

    public static EventBus getBus () {
        return FB_EVENT_BUS;
    }

    public static <T> void postStickyWithConsumeCheck(T event, OnEventNotConsumedListener<T> listener) {

        // If a sticky of the same class is already pending, nothing is posted and the listener is
        // not called.
        if(getBus().getStickyEvent(event.getClass()) != null) {
            return;
        }

        getBus().postSticky(event);

        // A sticky of that class still present after the delay means no subscriber removed it, so
        // it goes to the listener on the main thread.
        HANDLER.postDelayed(() -> {
            Object e = getBus().getStickyEvent(event.getClass());
            if(e != null)
                listener.onEventNotConsumed((T) e);
        }, CONSUME_CHECK_DELAY);

    }

    public interface OnEventNotConsumedListener<T> {
        void onEventNotConsumed(T event);
    }

}
