/*
 * Maps an image's pixel size to an annotation point on it.
 */
package com.talsatra.common.views.annotations.models;

import android.graphics.PointF;

public interface AnnotationPositionProvider {
    PointF getAnnotationPosition(int imageWidthPx, int imageHeightPx);
}
