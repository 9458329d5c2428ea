/*
 * Draws a rectangle annotation as an outline in the annotation colour and, when selected, adds a
 * thinner white outline inside the coloured stroke's band. `updateProperties` stores the rect by
 * reference, and `draw` reads it, so the rect must be set before drawing.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class SquareAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    private RectF mRect;

    public void updateProperties(int aColor, RectF aRect) {
        setColor(aColor);
        updateProperties(aRect);
    }

    public void updateProperties(RectF aRect) {
        mRect = aRect;
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        // Offsets the box up and left by the layer number, e.g. layer 3 on a rect at (50,40) gives
        // (47,37).
        return new PointF(mRect.left - layerNumber, mRect.top - layerNumber);
    }

    @Override
    protected void draw(Canvas canvas, boolean isSelected) {
        drawRect(canvas, isSelected, mRect);
    }

    private void drawRect(Canvas aCanvas, boolean aIsSelected, RectF aRect) {
        // The stroke is centred on the rect edges, so the coloured band extends half the thickness
        // to each side.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mAnnotationThickness);
        aCanvas.drawRect(aRect, mPaint);

        // The white stroke is placed so its outer edge sits 0.5 px inside the coloured band's
        // outer edge.
        if (aIsSelected) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(mAnnotationsBorderThickness);
            // These hold half thicknesses. With thickness 6 and border 2, each
            // side of the white rect moves out 1.5 px.
            float halfBorderThickness = mAnnotationsBorderThickness / 2f;
            float halfAnnotationThickness = mAnnotationThickness / 2f;
            aCanvas.drawRect(
                    aRect.left - halfAnnotationThickness + halfBorderThickness + 0.5f,
                    aRect.top - halfAnnotationThickness + halfBorderThickness + 0.5f,
                    aRect.right + halfAnnotationThickness - halfBorderThickness - 0.5f,
                    aRect.bottom + halfAnnotationThickness - halfBorderThickness - 0.5f, 
                    mPaint);
        }
    }
}
