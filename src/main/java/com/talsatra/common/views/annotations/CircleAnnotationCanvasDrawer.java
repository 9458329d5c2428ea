/*
 * Draws a circle annotation as a ring stroked in its color around the stored center and radius.
 * When selected, a thinner white ring is stroked on top of it.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class CircleAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    private PointF mCenter;
    private float mRadius;

    public void updateProperties(int color, float radius, PointF center) {
        setColor(color);
        updateProperties(radius, center);
    }

    public void updateProperties(float radius, PointF center) {
        mRadius = radius;
        mCenter = center;
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        // The box sits at the top-left corner of the circle's bounding square, and the layer
        // number is not used.
        return new PointF(mCenter.x - mRadius, mCenter.y - mRadius);
    }

    @Override
    public void draw(Canvas canvas, boolean isSelected) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mAnnotationThickness);
        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mPaint);

        if (isSelected) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(mAnnotationsBorderThickness);
            // Both thicknesses are truncated by the casts before the offset is applied. For
            // example, radius 50, thickness 6.7 and border 2.3 give 50 + 6 - 2 - 0.5 = 53.5.
            canvas.drawCircle(mCenter.x, mCenter.y, mRadius + (int) mAnnotationThickness - (int) mAnnotationsBorderThickness - 0.5f, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

}
