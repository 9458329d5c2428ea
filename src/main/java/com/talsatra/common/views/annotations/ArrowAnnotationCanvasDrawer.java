/*
 * Draws an arrow annotation as one filled polygon: a shaft of the annotation thickness runs from
 * the tail point to a triangular head whose tip sits at the head point. Both points come from
 * updateProperties and must be set before draw or the layer box location is requested. When
 * selected, a white copy grown by the border thickness is filled first, and the colored arrow is
 * filled over it so the white shows as an outline. One Path object is reused for every fill and is
 * reset after each one.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class ArrowAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    /**
     * Default distance from the tip back to the base of the head; it is also the head's full
     * width, half on each side of the shaft.
     */
    public static final int DEFAULT_ARROW_HEAD_LENGTH = 17;

    private float mArrowHeadSize = DEFAULT_ARROW_HEAD_LENGTH;
    private Path mArrowPath = new Path();

    private PointF mHead;
    private PointF mTail;

    public void updateProperties(int color, PointF head, PointF tail) {
        setColor(color);
        updateProperties(head, tail);
    }

    public void setArrowHeadSize(float arrowHeadSize) {
        mArrowHeadSize = arrowHeadSize;
    }

    public void updateProperties(PointF head, PointF tail) {
        mHead = head;
        mTail = tail;
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        // The box is offset up and left from the tail by the layer number itself, so higher layer
        // numbers shift it further.
        return new PointF(mTail.x - layerNumber, mTail.y - layerNumber);
    }

    @Override
    protected void draw(Canvas canvas, boolean isSelected) {
        if (isSelected) {
            drawArrow(canvas, true, mHead, mTail);
        }
        drawArrow(canvas, false, mHead, mTail);
    }

    private void drawArrow(Canvas canvas, boolean shouldDrawBorders, PointF head, PointF tail) {
        mPaint.setColor(shouldDrawBorders ? Color.WHITE : mColor);

        //Get tangent of line head-tail
        float arrowTangent = (head.y - tail.y) / (head.x - tail.x);
        // Angle perpendicular to the head-tail line, in radians
        float rotation = (float) Math.atan(-1 / arrowTangent);
        // Example for a horizontal arrow from tail (0,0) to head (100,0): the tangent is 0, so
        // rotation is atan(-Infinity) = -π/2, which gives cos 0 and sin -1, and every sideways
        // offset below is purely vertical. The hypotenuse is 100, so with head size 17 the head
        // base lands at x = 100 * 83/100 = 83.
        float hypotenuse = (float) Math.sqrt(Math.pow(head.x - tail.x, 2) + Math.pow(head.y - tail.y, 2));
        // The head base is found by moving back from the tip along the line by the head size, plus
        // the border thickness for the white copy, taken as a fraction of the full length.
        float arrowBackX = (head.x - tail.x) * ((hypotenuse - mArrowHeadSize - (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) / hypotenuse) + tail.x;
        float arrowBackY = (head.y - tail.y) * ((hypotenuse - mArrowHeadSize - (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) / hypotenuse) + tail.y;

        // For the white copy the tip is pushed 1.6 border thicknesses beyond the head point, so
        // the outline also shows around the tip.
        float extendedHeadX = shouldDrawBorders
                ? (head.x - tail.x) * ((mAnnotationsBorderThickness * 1.6f + hypotenuse) / hypotenuse) + tail.x
                : head.x;

        float extendedHeadY = shouldDrawBorders
                ? (head.y - tail.y) * ((mAnnotationsBorderThickness * 1.6f + hypotenuse) / hypotenuse) + tail.y
                : head.y;

        double rotationRadians = rotation;

        float cos = (float) Math.cos(rotationRadians);
        float sin = (float) Math.sin(rotationRadians);

        //Arrow tail:
        float tail1X = tail.x + (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * cos;
        // Each pair of side points is a center point shifted by the half-width along the
        // perpendicular (cos, sin), once with plus and once with minus. The white copy adds the
        // border thickness on each side.
        float tail1Y = tail.y + (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * sin;
        float tail2X = tail.x - (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * cos;
        float tail2Y = tail.y - (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * sin;

        //Outer part of the arrow head:
        float arrowOuter1X = (mArrowHeadSize / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness * 1.6f : 0)) * cos + arrowBackX;
        // The head spreads half the head size to each side of its base, widened by 1.6 border
        // thicknesses for the white copy to match the extended tip.
        float arrowOuter1Y = (mArrowHeadSize / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness * 1.6f : 0)) * sin + arrowBackY;
        float arrowOuter2X = arrowBackX - (mArrowHeadSize / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness * 1.6f : 0)) * cos;
        float arrowOuter2Y = arrowBackY - (mArrowHeadSize / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness * 1.6f : 0)) * sin;

        //Inner part of the arrow head:
        float lesserArrow1X = (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * cos + arrowBackX;
        // These are the points where the shaft meets the head base, at the shaft's half-width.
        float lesserArrow1Y = (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * sin + arrowBackY;
        float lesserArrow2X = arrowBackX - (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * cos;
        float lesserArrow2Y = arrowBackY - (mAnnotationThickness / 2f + (shouldDrawBorders ? mAnnotationsBorderThickness : 0)) * sin;

        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);

        // The outline goes shaft corner, head base, outer corner, tip, other outer corner, head
        // base, and back to the first shaft corner, giving a seven-point polygon filled in one
        // call.
        mArrowPath.moveTo(tail1X, tail1Y);
        mArrowPath.lineTo(tail2X, tail2Y);
        mArrowPath.lineTo(lesserArrow2X, lesserArrow2Y);
        mArrowPath.lineTo(arrowOuter2X, arrowOuter2Y);
        mArrowPath.lineTo(extendedHeadX, extendedHeadY);
        mArrowPath.lineTo(arrowOuter1X, arrowOuter1Y);
        mArrowPath.lineTo(lesserArrow1X, lesserArrow1Y);
        mArrowPath.lineTo(tail1X, tail1Y);

        canvas.drawPath(mArrowPath, mPaint);
        // The reset is needed because the same Path serves the border pass, the fill pass and
        // later draws; without it the shapes would pile up.
        mArrowPath.reset();
    }

    public float getArrowHeadSize() {
        return mArrowHeadSize;
    }
}
