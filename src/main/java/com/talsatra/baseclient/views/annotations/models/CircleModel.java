/*
 * Models a circle as a centre and radius, with four anchors at its left, top, right and bottom
 * points. setCenter and setRadius go through okToReshape and, when it agrees, re-place the
 * anchors; rejected changes are dropped without notice. The starting radius comes from a static
 * minimum, which calcMinSize scales for circles created afterwards.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.PointF;

import com.talsatra.baseclient.views.annotations.AnnotationView;
import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;

public class CircleModel extends AnnotationModel {
    public Anchor leftAnchor = new Anchor(Anchor.AnchorPositions.Left);
    public Anchor topAnchor = new Anchor(Anchor.AnchorPositions.Top);
    public Anchor rightAnchor = new Anchor(Anchor.AnchorPositions.Right);
    public Anchor bottomAnchor = new Anchor(Anchor.AnchorPositions.Bottom);
    public PointF center = new PointF();
    public float radius;
    private static final float DEFAULT_RADIUS_SIZE = AnnotationView.MIN_ANNOTATION_SIZE / 2.0f;
    private static float msDefaultRadiusSize = DEFAULT_RADIUS_SIZE;

    public static void calcMinSize(float factor) {
        msDefaultRadiusSize = DEFAULT_RADIUS_SIZE * factor;
    }

    public static float getMinSize() {
        return msDefaultRadiusSize;
    }

    /**
     * The centre and anchors start at (0,0), which okToReshape treats as not yet placed.
     */
    public CircleModel() {
        radius = msDefaultRadiusSize;
    }

    public float getWidth() {
        return radius * 2;
    }

    public float getHeight() {
        return radius * 2;
    }

    public void setCenter(float centerX, float centerY) {
        if (okToReshape(centerX, centerY, radius)) {
            center.set(centerX, centerY);
            updateAnchors();
        }
    }

    public void setRadius(float radius) {
        if (okToReshape(center.x, center.y, radius)) {
            this.radius = radius;
            updateAnchors();
        }
    }

    /**
     * Allows any change while the boundaries are empty or the centre is still at (0,0). Otherwise
     * at least one of the four new compass points must be visible, and the new radius must exceed
     * two anchor radii times msSizeFactor.
     */
    private boolean okToReshape(float successorCenterX, float successorCenterY, float successorRadius) {
        if (msBoundaries.isEmpty()) return true;

        if (!(center.x == 0 && center.y == 0)) {
            if (isAnchorVisible(successorCenterX - successorRadius, successorCenterY) ||
                    isAnchorVisible(successorCenterX, successorCenterY - successorRadius) ||
                    isAnchorVisible(successorCenterX + successorRadius, successorCenterY) ||
                    isAnchorVisible(successorCenterX, successorCenterY + successorRadius)) {
                if (successorRadius > Anchor.RADIUS * 2 * AnnotationView.msSizeFactor) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * A centre of (50,40) with radius 10 gives left (40,40), top (50,30), right (60,40) and bottom
     * (50,50).
     */
    private void updateAnchors() {
        leftAnchor.center.set(center.x - radius, center.y);
        topAnchor.center.set(center.x, center.y - radius);
        rightAnchor.center.set(center.x + radius, center.y);
        bottomAnchor.center.set(center.x, center.y + radius);
    }

    /**
     * The radius is set while the clone's centre is still (0,0), so it bypasses the checks; the
     * centre is then checked using that radius.
     */
    public void cloneFrom(CircleModel circle) {
        super.cloneFrom(circle);
        setRadius(circle.radius);
        setCenter(circle.center.x, circle.center.y);
    }

    @Override
    public AnnotationModel cloneModel() {
        CircleModel clone = new CircleModel();
        clone.cloneFrom(this);
        return clone;
    }

    @Override
    public PointF[] getAnchors() {
        return new PointF[]{leftAnchor.center, rightAnchor.center, topAnchor.center, bottomAnchor.center};
    }
}
