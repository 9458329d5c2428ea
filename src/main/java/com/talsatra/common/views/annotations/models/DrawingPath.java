/*
 * Builds a stroke as a list of points plus an android Path, and keeps four boundary points so
 * bounds, centre and size can be read without a rescan. Every point enters through addDrawPoint,
 * which the bulk loaders and the offset, resize and clone builders all use. A start point begins a
 * new sub-path with moveTo, and any other point extends it with lineTo. The boundary points are
 * chosen with DrawPoint's isBelow and isToLeft comparisons. They stay null until the first point,
 * so the centre and size getters need a non-empty drawing.
 */
package com.talsatra.common.views.annotations.models;

import android.graphics.Path;

import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;

import java.util.LinkedList;

public class DrawingPath {


    /**
     * These are all null until the first point is added and again after reset; isEmpty checks only
     * mRight.
     */
    private AnnotationsInfo.DrawPoint mLeft;
    private AnnotationsInfo.DrawPoint mRight;
    private AnnotationsInfo.DrawPoint mTop;
    private AnnotationsInfo.DrawPoint mBottom;

    private LinkedList<AnnotationsInfo.DrawPoint> mDrawPoints = new LinkedList<>();
    private Path mDrawPath = new Path();

    /**
     * Only close and copyFrom set this flag; reset leaves it unchanged.
     */
    private boolean mClosed;

    public DrawingPath() {
    }

    public LinkedList<AnnotationsInfo.DrawPoint> getDrawPoints() {
        return mDrawPoints;
    }

    public AnnotationsInfo.DrawPoint getBottom() {
        return mBottom;
    }

    public AnnotationsInfo.DrawPoint getTop() {
        return mTop;
    }

    public AnnotationsInfo.DrawPoint getRight() {
        return mRight;
    }

    public AnnotationsInfo.DrawPoint getLeft() {
        return mLeft;
    }

    public Path getPath() {
        return mDrawPath;
    }

    /**
     * Writes an offset copy into a new Path, so the stored path is not moved.
     */
    public Path getShiftedPath(float dx, float dy) {
        Path result = new Path();
        mDrawPath.offset(dx, dy, result);
        return result;
    }

    public void reset() {
        mLeft = null;
        mRight = null;
        mTop = null;
        mBottom = null;

        mDrawPoints.clear();
        mDrawPath.reset();
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void close() {
        mClosed = true;
    }

    public void addDrawPoint(float xPixel, float yPixel, boolean isStartPoint) {
        AnnotationsInfo.DrawPoint drawPoint = new AnnotationsInfo.DrawPoint(xPixel, yPixel, isStartPoint);
        mDrawPoints.add(drawPoint);

        if (isStartPoint) {
            mDrawPath.moveTo(xPixel, yPixel);
        } else {
            mDrawPath.lineTo(xPixel, yPixel);
        }

        // Bottom and left take a new point only when it passes the strict comparison. Top and
        // right take it whenever isBelow or isToLeft is false, so on ties the latest point wins
        // for top and right.
        if (mBottom == null || drawPoint.isBelow(mBottom)) {
            mBottom = drawPoint;
        }

        if (mTop == null || !drawPoint.isBelow(mTop)) {
            mTop = drawPoint;
        }

        if (mLeft == null || drawPoint.isToLeft(mLeft)) {
            mLeft = drawPoint;
        }

        if (mRight == null || !drawPoint.isToLeft(mRight)) {
            mRight = drawPoint;
        }
    }

    /**
     * Divides each coordinate by its multiplier: a point at (800, 400) with multipliers 2 and 2 is
     * added at (400, 200). A zero multiplier gives infinite or NaN coordinates.
     */
    public void addAllPoints(LinkedList<AnnotationsInfo.DrawPoint> drawPoints, float xMultiplier, float yMultiplier) {
        for (AnnotationsInfo.DrawPoint drawPoint : drawPoints) {
            addDrawPoint(drawPoint.getX() / xMultiplier, drawPoint.getY() / yMultiplier, drawPoint.isStartPoint());
        }
    }

    public void addAllPoints(LinkedList<AnnotationsInfo.DrawPoint> drawPoints) {
        addAllPoints(drawPoints, 1, 1);
    }

    /**
     * This is the midpoint of the left and right x values. It and the other size getters throw
     * NullPointerException on an empty drawing.
     */
    public float centerX() {
        return mLeft.getX() + (mRight.getX() - mLeft.getX()) / 2;
    }

    public float centerY() {
        return mTop.getY() + (mBottom.getY() - mTop.getY()) / 2;
    }

    public float getWidth() {
        return mRight.getX() - mLeft.getX();
    }

    public float getHeight() {
        return mBottom.getY() - mTop.getY();
    }

    /**
     * The point list and Path are shared, not copied, so later addDrawPoint calls on either
     * drawing change both lists and paths, but only the caller's bounds.
     */
    public void copyFrom(DrawingPath drawingPath) {
        mLeft = drawingPath.mLeft;
        mRight = drawingPath.mRight;
        mTop = drawingPath.mTop;
        mBottom = drawingPath.mBottom;
        mDrawPoints = drawingPath.mDrawPoints;
        mDrawPath = drawingPath.mDrawPath;
        mClosed = drawingPath.isClosed();
    }

    /**
     * Replays every point shifted by (dX, dY) into a separate drawing, so its bounds are
     * recomputed; the result is always closed.
     */
    public DrawingPath createOffsettedDrawing(float dX, float dY) {
        DrawingPath result = new DrawingPath();
        for (AnnotationsInfo.DrawPoint point : mDrawPoints) {
            result.addDrawPoint(point.getX() + dX, point.getY() + dY, point.isStartPoint());
        }
        result.close();
        return result;
    }

    /**
     * Scales each coordinate about the origin, then shifts it: (10, 20) with scale 2 and shift (5,
     * 5) becomes (25, 45). The result is always closed.
     */
    public DrawingPath createResizedDrawing(float scaleCoeff, float dX, float dY) {
        DrawingPath result = new DrawingPath();
        for (AnnotationsInfo.DrawPoint point : mDrawPoints) {
            result.addDrawPoint(point.getX() * scaleCoeff + dX, point.getY() * scaleCoeff + dY, point.isStartPoint());
        }
        result.close();
        return result;
    }

    public boolean isEmpty() {
        return mRight == null;
    }

    /**
     * Replays the points into a new drawing with its own list and Path, and carries over the
     * closed state.
     */
    @Override
    public DrawingPath clone() {
        DrawingPath drawingPath = new DrawingPath();
        drawingPath.addAllPoints(getDrawPoints());
        if (mClosed) {
            drawingPath.close();
        }
        return drawingPath;
    }
}
