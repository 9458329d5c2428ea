/*
 * Keeps a rectangle and the four corner anchors placed on it, for shapes built from bounds.
 * setRect is the single entry point: it guards edge sizes and visibility and moves the anchors
 * with the rectangle. Subclasses may override it, and setRect(RectF) and cloneFrom both reach the
 * override.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.PointF;
import android.graphics.RectF;

import com.talsatra.baseclient.views.annotations.AnnotationView;
import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;

public abstract class AbsRectModel extends AnnotationModel {
    protected RectF mRect = new RectF();
    public Anchor mTopLeftAnchor = new Anchor(Anchor.AnchorPositions.TopLeft);
    public Anchor mTopRightAnchor = new Anchor(Anchor.AnchorPositions.TopRight);
    public Anchor mBottomRightAnchor = new Anchor(Anchor.AnchorPositions.BottomRight);
    public Anchor mBottomLeftAnchor = new Anchor(Anchor.AnchorPositions.BottomLeft);

    public float getWidth() {
        return mRect.width();
    }

    public float getHeight() {
        return mRect.height();
    }

    public boolean setRect(RectF rect) {
        return setRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Once a rectangle exists, an edge shorter than three anchor radii times msSizeFactor is
     * refused per axis. The old extents of that axis are kept while the other axis still takes its
     * new values. The very first placement, on an empty mRect, accepts any size.
     */
    public boolean setRect(float left, float top, float right, float bottom) {
        if (isEdgeTooSmall(right - left)) {
            left = mRect.left;
            right = mRect.right;
        }
        if (isEdgeTooSmall(bottom - top)) {
            top = mRect.top;
            bottom = mRect.bottom;
        }

        RectF rect = new RectF(left, top, right, bottom);
        // Rejects the whole change and returns false unless at least one corner passes
        // isAnchorVisible.
        if (atLeastOneAnchorVisible(rect.left, rect.top, rect.right, rect.bottom)) {
            mRect.set(left, top, right, bottom);
            mTopLeftAnchor.center.set(rect.left, rect.top);
            mTopRightAnchor.center.set(rect.right, rect.top);
            mBottomRightAnchor.center.set(rect.right, rect.bottom);
            mBottomLeftAnchor.center.set(rect.left, rect.bottom);
            return true;
        }
        return false;
    }

    private boolean isEdgeTooSmall(float edgeSize) {
        if (edgeSize < (Anchor.RADIUS * 3 * AnnotationView.msSizeFactor)) {
            return !mRect.isEmpty();
        }
        return false;
    }

    private boolean atLeastOneAnchorVisible(float topLeftX, float topLeftY, float bottomRightX, float bottomRightY) {
        if (msBoundaries.isEmpty()) return true;

        return (isAnchorVisible(topLeftX, topLeftY) ||
                isAnchorVisible(bottomRightX, topLeftY) ||
                isAnchorVisible(bottomRightX, bottomRightY) ||
                isAnchorVisible(topLeftX, bottomRightY));
    }

    protected void cloneFrom(AbsRectModel anno) {
        super.cloneFrom(anno);
        setRect(anno.mRect.left, anno.mRect.top, anno.mRect.right, anno.mRect.bottom);
    }

    public PointF getCenter() {
        return new PointF(mRect.centerX(), mRect.centerY());
    }

    /**
     * Returns the live rectangle, so changes a caller makes to it skip the checks and leave the
     * anchors where they were.
     */
    public RectF getRect() {
        return mRect;
    }

    public abstract AnnotationModel cloneModel();

    /**
     * Live anchor centres, in the order top-left, top-right, bottom-left, bottom-right.
     */
    @Override
    public PointF[] getAnchors()
    {
        return new PointF[]{mTopLeftAnchor.center, mTopRightAnchor.center, mBottomLeftAnchor.center, mBottomRightAnchor.center};
    }
}
