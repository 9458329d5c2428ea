/*
 * Returns a new Universal Image Loader displayer on each call that fades images in over 200
 * milliseconds.
 */
package com.talsatra.common.utils;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageDisplayerFactory {
    public static BitmapDisplayer getFadeInDisplayer() {
        return new FadeInBitmapDisplayer(200);
    }
}
