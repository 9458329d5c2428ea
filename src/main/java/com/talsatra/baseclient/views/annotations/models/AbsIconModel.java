/*
 * Models an icon annotation: a bitmap in an axis-aligned rectangle turned by a Z angle. Its four
 * corner anchors sit at the rotated corners, while mRect keeps the unrotated bounds. Placements go
 * through the overriding setRect, which accepts a change only if a rotated corner passes the
 * visibility test, and then ranks the anchors by edge. Z changes re-run that placement and are
 * undone when it fails, and X and Y stay at 0 or 180.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;
import com.talsatra.common.entities.Rotation;
import com.talsatra.common.utils.CanvasUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbsIconModel extends AbsRectModel {
    private Bitmap mIcon;
    private float mAspectRatio;
    private Rotation mRotation;
    private Anchor mLeftMostAnchor;
    private Anchor mRightMostAnchor;
    private Anchor mTopMostAnchor;
    private Anchor mBottomMostAnchor;

    /**
     * Clamps the X and Y angles to the two allowed values: 0 and 180 stay, and anything else
     * becomes 180, so 90 and -180 both end up as 180.
     */
    private void fixRotation() {
        if ((mRotation.getX() != 0 && mRotation.getX() != 180)) {
            mRotation.setX(180);
        }
        if ((mRotation.getY() != 0 && mRotation.getY() != 180)) {
            mRotation.setY(180);
        }
    }

    public AbsIconModel() {
        mRotation = new Rotation();
    }

    public AbsIconModel(Bitmap icon, Rotation rotation) {
        mRotation = rotation;
        fixRotation();
        setIcon(icon);
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
        // Width over height, so a 200x100 bitmap gives 2.0, and a null icon gives 1.0.
        mAspectRatio = icon == null ? 1.0f : (mIcon.getWidth() / (float) mIcon.getHeight());
    }

    /**
     * Replaces the base placement. The four corners are rotated by the Z angle about the new
     * rectangle's centre, and the change is kept only if one of them is visible. This override
     * applies no minimum-edge check. On rejection nothing changes and false is returned.
     */
    @Override
    public boolean setRect(float left, float top, float right, float bottom) {
        RectF rect = new RectF(left, top, right, bottom);
        PointF topLeft = getRotatedPoint(new PointF(left, top), rect);
        PointF topRight = getRotatedPoint(new PointF(right, top), rect);
        PointF bottomLeft = getRotatedPoint(new PointF(left, bottom), rect);
        PointF bottomRight = getRotatedPoint(new PointF(right, bottom), rect);
        if (atLeastOneAnchorVisible(topLeft, topRight, bottomLeft, bottomRight)) {
            mRect.set(left, top, right, bottom);
            mTopLeftAnchor.center.set(topLeft);
            mTopRightAnchor.center.set(topRight);
            mBottomLeftAnchor.center.set(bottomLeft);
            mBottomRightAnchor.center.set(bottomRight);
            findEdgeAnchors();
            return true;
        }
        return false;
    }

    private void findEdgeAnchors() {
        mBottomMostAnchor = null;
        mRightMostAnchor = null;
        mTopMostAnchor = null;
        mLeftMostAnchor = null;

        // A mutable copy is needed because each finder removes its pick, so the four edge roles go
        // to four different anchors: left chooses among four, top among the remaining three, right
        // among two, and bottom takes the last. Strict comparisons keep the earlier anchor on
        // ties. With no rotation, left gets top-left (tied with bottom-left), top gets top-right,
        // right gets bottom-right and bottom gets bottom-left.
        List<Anchor> anchors = new ArrayList<>(Arrays.asList(mTopLeftAnchor, mTopRightAnchor, mBottomRightAnchor, mBottomLeftAnchor));
        findLeftMostAnchor(anchors);
        findTopMostAnchor(anchors);
        findRightMostAnchor(anchors);
        findBottomMostAnchor(anchors);
    }

    private void findLeftMostAnchor(List<Anchor> anchors) {
        for (Anchor anchor : anchors) {
            if (mLeftMostAnchor == null || anchor.center.x < mLeftMostAnchor.center.x) {
                mLeftMostAnchor = anchor;
            }
        }
        anchors.remove(mLeftMostAnchor);
    }

    private void findTopMostAnchor(List<Anchor> anchors) {
        for (Anchor anchor : anchors) {
            if (mTopMostAnchor == null || anchor.center.y < mTopMostAnchor.center.y) {
                mTopMostAnchor = anchor;
            }
        }
        anchors.remove(mTopMostAnchor);
    }

    private void findRightMostAnchor(List<Anchor> anchors) {
        for (Anchor anchor : anchors) {
            if (mRightMostAnchor == null || anchor.center.x > mRightMostAnchor.center.x) {
                mRightMostAnchor = anchor;
            }
        }
        anchors.remove(mRightMostAnchor);
    }

    private void findBottomMostAnchor(List<Anchor> anchors) {
        for (Anchor anchor : anchors) {
            if (mBottomMostAnchor == null || anchor.center.y > mBottomMostAnchor.center.y) {
                mBottomMostAnchor = anchor;
            }
        }
        anchors.remove(mBottomMostAnchor);
    }

    private boolean invalidateAnchors() {
        return setRect(mRect);
    }

    private PointF getRotatedPoint(PointF point, RectF rect) {
        return CanvasUtils.getRotatedPoint(point, mRotation.getZ(), rect.centerX(), rect.centerY());
    }

    protected boolean atLeastOneAnchorVisible(PointF... anchors) {
        if (msBoundaries.isEmpty()) return true;

        for (PointF anchor : anchors) {
            if (isAnchorVisible(anchor.x, anchor.y))
                return true;
        }
        return false;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public RectF getRect() {
        return super.getRect();
    }

    /**
     * Checks in fixed order, so when several anchors are active the first of top-left, top-right,
     * bottom-left and bottom-right wins; returns null when none is.
     */
    public Anchor getActiveAnchor() {
        if (mTopLeftAnchor.isActive) return mTopLeftAnchor;
        if (mTopRightAnchor.isActive) return mTopRightAnchor;
        if (mBottomLeftAnchor.isActive) return mBottomLeftAnchor;
        if (mBottomRightAnchor.isActive) return mBottomRightAnchor;
        return null;
    }

    public Anchor getLeftMostAnchor() {
        return mLeftMostAnchor;
    }

    public Anchor getRightMostAnchor() {
        return mRightMostAnchor;
    }

    public Anchor getTopMostAnchor() {
        return mTopMostAnchor;
    }

    public Anchor getBottomMostAnchor() {
        return mBottomMostAnchor;
    }

    /**
     * The rotation must be copied before super.cloneFrom, because that call ends in this class's
     * setRect, which rotates the corners with mRotation. The bitmap reference is shared with the
     * source.
     */
    public void cloneFrom(AbsIconModel model) {
        mIcon = model.getIcon();
        mAspectRatio = model.getAspectRatio();
        mRotation = new Rotation(model.getRotation());
        super.cloneFrom(model);
    }

    @Override
    public AnnotationModel cloneModel() {
        AbsIconModel clone = new AbsIconModel();
        clone.cloneFrom(this);
        return clone;
    }

    public Rotation getRotation() {
        return mRotation;
    }

    /**
     * Applies the angle and re-places the anchors. If no rotated corner would be visible, the old
     * angle is restored and the anchors are re-placed again, so a rejected rotation leaves the
     * model as it was.
     */
    public void setRotationZ(float angle) {
        float tmp = mRotation.getZ();
        mRotation.setZ(angle);
        if (!invalidateAnchors()) {
            mRotation.setZ(tmp);
            invalidateAnchors();
        }
    }

    public void setRotationX(float angle) {
        mRotation.setX(angle);
        fixRotation();
    }

    public void setRotationY(float angle) {
        mRotation.setY(angle);
        fixRotation();
    }

    public void setCenter(float x, float y, float factor) {
        if (mIcon != null) {
            // Half the scaled size is truncated to an integer and doubled, giving an even size:
            // 101 px at factor 1.5 gives 50.5*1.5 = 75.75, truncated to 75, so the width is 150.
            float width = 2 * (int) ((mIcon.getWidth() / 2f) * factor);
            float height = 2 * (int) ((mIcon.getHeight() / 2f) * factor);
            setRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        }
    }
}
