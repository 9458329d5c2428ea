/*
 * Base of all annotation shapes: per-model colour, layer and focus flags, plus static boundary
 * rectangles that every model shares when deciding whether an anchor may be placed.
 * setOriginalBoundaries records the boundaries, and updateBoundaries maps them through a matrix
 * into msBoundaries. resetBoundries clears them all. The subclasses shown skip the visibility test
 * while msBoundaries is empty.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;
import com.talsatra.common.utils.MatrixUtils;

public abstract class AnnotationModel {

    /**
     * updateBoundaries fills this in place, so references from getBoundaries see updates, but
     * resetBoundries swaps in a new object.
     */
    protected static RectF msBoundaries = new RectF();
    protected static RectF msOriginalBoundaries;
    protected static RectF msImageOriginalBoundaries;
    private boolean mIsFocused = false;
    private boolean mIsFocusable = true;
    private int mColor;
    protected static Float mZoomScale = 1.0f;
    private int mLayer;

    public abstract AnnotationModel cloneModel();

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getLayer() {
        return mLayer;
    }

    public void setLayer(int layer) {
        mLayer = layer;
    }

    public boolean isFocusable() {
        return mIsFocusable;
    }

    public void setFocusable(boolean focusable) {
        mIsFocusable = focusable;
    }

    public boolean isFocused() {
        return mIsFocused;
    }

    public void setFocused(boolean focused) {
        this.mIsFocused = focused;
    }

    public abstract float getWidth();

    public abstract float getHeight();

    public static void setZoomScale(Float scale) {
        mZoomScale = scale;
    }

    /**
     * True only when the point lies strictly inside the image boundaries shrunk by one anchor
     * radius on every side; with no boundaries set it is always false.
     */
    public boolean isAnchorVisible(float x, float y) {
        if (AnnotationModel.msImageOriginalBoundaries == null) return false;
        if (x < AnnotationModel.msImageOriginalBoundaries.right - Anchor.RADIUS &&
                x > AnnotationModel.msImageOriginalBoundaries.left + Anchor.RADIUS &&
                y < AnnotationModel.msImageOriginalBoundaries.bottom - Anchor.RADIUS &&
                y > AnnotationModel.msImageOriginalBoundaries.top + Anchor.RADIUS) {

            return true;
        }
        return false;
    }

    /**
     * Copies only layer and colour; the focus flags of the target are left as they are.
     */
    protected void cloneFrom(AnnotationModel anno) {
        setLayer(anno.getLayer());
        setColor(anno.getColor());
    }

    public static RectF getBoundaries() {
        return msBoundaries;
    }

    public static RectF getImageOriginalBoundaries() {
        return msImageOriginalBoundaries != null ? msImageOriginalBoundaries : new RectF();
    }

    public static RectF getOriginalBoundaries() {
        return msOriginalBoundaries != null ? msOriginalBoundaries : new RectF();
    }

    /**
     * Both fields point to the same rectangle until updateBoundaries, at zoom 1, replaces the
     * image one with a copy.
     */
    public static void setOriginalBoundaries(RectF rect) {
        msOriginalBoundaries = rect;
        msImageOriginalBoundaries = rect;
    }

    public static void updateBoundaries(Matrix originalToViewImage) {
        if (msOriginalBoundaries == null) return;

        PointF boundaryTopLeft = MatrixUtils.toOriginalPoint(originalToViewImage, msOriginalBoundaries.left, msOriginalBoundaries.top);
        PointF boundaryBottomRight = MatrixUtils.toOriginalPoint(originalToViewImage, msOriginalBoundaries.right, msOriginalBoundaries.bottom);

        msBoundaries.left = boundaryTopLeft.x;
        msBoundaries.top = boundaryTopLeft.y;
        msBoundaries.right = boundaryBottomRight.x;
        msBoundaries.bottom = boundaryBottomRight.y;

        // The image boundaries are refreshed only at zoom scale 1, so while zoomed the visibility
        // test keeps using the last unzoomed mapping.
        if (mZoomScale == 1.0f) {
            msImageOriginalBoundaries = new RectF(msBoundaries);
        }
    }

    public static void resetBoundries() {
        msOriginalBoundaries = null;
        msImageOriginalBoundaries = null;
        msBoundaries = new RectF();
    }

    public abstract PointF[] getAnchors();
}
