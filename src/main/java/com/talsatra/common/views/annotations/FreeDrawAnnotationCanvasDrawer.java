/*
 * Draws a free-hand annotation by stroking a stored DrawingPath in its color. In preview mode it
 * gives no layer-number box location, reports no anchors and draws no selection outline. The
 * overload that takes a color always turns preview mode off.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.talsatra.common.views.annotations.models.DrawingPath;

public class FreeDrawAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    private DrawingPath mPath;
    private boolean mIsPreviewMode;

    public void updateProperties(int color, DrawingPath path) {
        setColor(color);
        updateProperties(path, false);
    }

    public void updateProperties(DrawingPath path, boolean isPreviewMode) {
        mPath = path;
        mIsPreviewMode = isPreviewMode;
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        // Outside preview mode, the box is moved up and left by the layer number from the x of
        // getLeft() and the y of getTop().
        return mIsPreviewMode
                ? null
                : new PointF(mPath.getLeft().getX() - layerNumber, mPath.getTop().getY() - layerNumber);
    }

    @Override
    protected boolean shouldDrawAnchors() {
        return !mIsPreviewMode;
    }

    @Override
    protected void draw(Canvas canvas, boolean isSelected) {
        if (!mIsPreviewMode && isSelected) {
            drawShape(canvas, true);
        }
        drawShape(canvas, false);
    }

    private void drawShape(Canvas canvas, boolean drawBorder) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(drawBorder ? Color.WHITE : mColor);
        // The white border pass strokes 1.5 times as wide and runs first, so the colored stroke
        // covers its middle and white shows only at the edges.
        mPaint.setStrokeWidth(drawBorder ? mAnnotationThickness * 1.5f : mAnnotationThickness);
        canvas.drawPath(mPath.getPath(), mPaint);
    }

}
