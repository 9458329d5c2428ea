package com.renvevex.lime.hlsdk.views;

import android.view.MotionEvent;

/**
 * Interface for knowing when touch events are intercepted.
 */

public interface TouchEventInterceptor {

  /**
   * Called with each intercepted event. It returns nothing, so it cannot mark the event handled.
   */
  void onTouchIntercepted(MotionEvent event);
}
