/*
 * Holds a freehand drawing path plus four corner anchors placed on its bounding box, and keeps the
 * two in step. Moving, resizing and cloning all build or pass a DrawingPath into setFreeDraw,
 * which copies it in and repositions the anchors. That call can refuse a closed path whose padded
 * corners fail the visibility check, leaving the previous drawing and anchors in place. Width and
 * height come from the path's extreme points, not from the anchors, which may be padded outward.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.PointF;

import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.views.annotations.models.DrawingPath;

public class FreeDrawModel extends AnnotationModel {
    /**
     * Minimum scaled edge length, half an anchor radius; resize is refused only when both scaled
     * edges of a non-empty drawing fall below it.
     */
    private static final float MIN_DRAW_SIZE = 0.5f * Anchor.RADIUS;
    /**
     * Padding added to each end of a bounding-box axis shorter than two anchor radii, so opposing
     * anchors are pushed apart.
     */
    private static final float ANCHORS_OFFSET = 1.5f * Anchor.INNER_RADIUS;

    public Anchor topLeftAnchor = new Anchor(Anchor.AnchorPositions.TopLeft);
    public Anchor topRightAnchor = new Anchor(Anchor.AnchorPositions.TopRight);
    public Anchor bottomRightAnchor = new Anchor(Anchor.AnchorPositions.BottomRight);
    public Anchor bottomLeftAnchor = new Anchor(Anchor.AnchorPositions.BottomLeft);

    /**
     * Never reassigned in this class; setFreeDraw fills it through copyFrom, so a reference
     * obtained from getDrawingPath keeps reflecting later changes.
     */
    private DrawingPath mDrawing = new DrawingPath();

    @Override
    public AnnotationModel cloneModel() {
        FreeDrawModel newModel = new FreeDrawModel();
        newModel.cloneFrom(this);
        return newModel;
    }

    /**
     * Shifts every point by the offset from the current path center to the target, keeping each
     * start-point flag, e.g. center (10,10) moved to (30,5) shifts each point by (20,-5). The
     * result goes through setFreeDraw, so a closed drawing may stay where it was.
     */
    public void moveTo(PointF center) {
        float dx = center.x - mDrawing.centerX(),
                dy = center.y - mDrawing.centerY();

        DrawingPath newDrawing = new DrawingPath();
        for (AnnotationsInfo.DrawPoint p : mDrawing.getDrawPoints()) {
            newDrawing.addDrawPoint(p.getX() + dx, p.getY() + dy, p.isStartPoint());
        }
        // Carries the closed state over, which also decides whether setFreeDraw applies its
        // anchor-visibility check to the moved path.
        if (mDrawing.isClosed()) {
            newDrawing.close();
        }
        this.setFreeDraw(newDrawing);
    }

    @Override
    public float getWidth() {
        // Spans the leftmost to rightmost path points, so anchor padding from setFreeDraw is not
        // included.
        return mDrawing.getRight().getX() - mDrawing.getLeft().getX();
    }

    @Override
    public float getHeight() {
        return mDrawing.getBottom().getY() - mDrawing.getTop().getY();
    }

    public boolean isEmpty() {
        return mDrawing.isEmpty();
    }

    public PointF getCenter() {
        return new PointF(mDrawing.centerX(), mDrawing.centerY());
    }

    /**
     * Scaling itself is done by the path; the new drawing is applied only if isBigEnoughForDraw
     * passes, and setFreeDraw can still reject it.
     */
    public void resize(float scale, float deltaX, float deltaY) {
        if (isBigEnoughForDraw(scale)) {
            DrawingPath newDrawing = mDrawing.createResizedDrawing(scale, deltaX, deltaY);
            setFreeDraw(newDrawing);
        }
    }

    @Override
    public PointF[] getAnchors() {
        return new PointF[]{topLeftAnchor.center, topRightAnchor.center, bottomLeftAnchor.center, bottomRightAnchor.center};
    }

    /**
     * Anchors go on the path's bounding-box corners, with an axis shorter than 2 * Anchor.RADIUS
     * widened by ANCHORS_OFFSET on both ends; e.g. left and right both at 100 become 100 -
     * ANCHORS_OFFSET and 100 + ANCHORS_OFFSET.
     */
    public void setFreeDraw(DrawingPath path) {
        float left = path.getLeft().getX();
        float right = path.getRight().getX();
        float top = path.getTop().getY();
        float bottom = path.getBottom().getY();

        if (isEdgeTooSmallToDrawAnchors(left, right)) {
            left -= ANCHORS_OFFSET;
            right += ANCHORS_OFFSET;
        }
        if (isEdgeTooSmallToDrawAnchors(top, bottom)) {
            top -= ANCHORS_OFFSET;
            bottom += ANCHORS_OFFSET;
        }

        // An open path is always accepted; a closed one only when at least one padded corner
        // passes the visibility check. On rejection neither the drawing nor the anchors change.
        if (!path.isClosed() || atLeastOneAnchorVisible(left, top, right, bottom)) {
            mDrawing.copyFrom(path);
            topLeftAnchor.center.set(left, top);
            topRightAnchor.center.set(right, top);
            bottomRightAnchor.center.set(right, bottom);
            bottomLeftAnchor.center.set(left, bottom);
        }
    }

    public DrawingPath getDrawingPath() {
        return mDrawing;
    }

    public void reset() {
        mDrawing.reset();
    }

    public void close() {
        mDrawing.close();
    }

    /**
     * An empty drawing never counts as too small, so size never blocks resizing it.
     */
    private boolean isEdgeTooSmall(float edgeLength) {
        return edgeLength < MIN_DRAW_SIZE && !mDrawing.isEmpty();
    }

    /**
     * True when at least one scaled edge stays at or above MIN_DRAW_SIZE; e.g. width 10 *
     * MIN_DRAW_SIZE with a near-zero height still passes at scale 0.5, since the width becomes 5 *
     * MIN_DRAW_SIZE.
     */
    public boolean isBigEnoughForDraw(float scale) {
        return !isEdgeTooSmall(scale * (mDrawing.getRight().getX() - mDrawing.getLeft().getX()))
                || !isEdgeTooSmall(scale * (mDrawing.getBottom().getY() - mDrawing.getTop().getY()));
    }

    /**
     * Also called with top and bottom; Math.abs makes the argument order irrelevant.
     */
    private boolean isEdgeTooSmallToDrawAnchors(float left, float right) {
        return Math.abs(left - right) < 2 * Anchor.RADIUS;
    }

    private boolean atLeastOneAnchorVisible(float leftX, float topY, float rightX, float bottomY) {
        // With no boundaries set, every closed path is accepted.
        if (msBoundaries.isEmpty()) return true;
        return isAnchorVisible(leftX, topY)
                || isAnchorVisible(rightX, topY)
                || isAnchorVisible(rightX, bottomY)
                || isAnchorVisible(leftX, bottomY);
    }

    /**
     * The drawing goes through setFreeDraw so anchors are recomputed from the path rather than
     * copied, under the same acceptance check.
     */
    public void cloneFrom(FreeDrawModel drawModel) {
        super.cloneFrom(drawModel);
        setFreeDraw(drawModel.mDrawing);
    }
}
