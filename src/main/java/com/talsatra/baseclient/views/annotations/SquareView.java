/*
 * Implements a rectangle annotation that can be moved or resized from any of its four corners.
 * mModel holds the committed rect and mTempModel the working copy that the drawer shows and that
 * drags change. A touch down is accepted on a corner anchor, which is checked only while focused,
 * or near an edge, which also gains focus. Moves then resize from the active corner or translate
 * the whole rect. Touch up clears the anchors, reports a ShapeChange if any edge moved more than
 * one pixel, and commits the working copy.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.SquareModel;
import com.talsatra.common.views.annotations.SquareAnnotationCanvasDrawer;

public class SquareView extends AnnotationView<SquareModel, SquareAnnotationCanvasDrawer> {

    public SquareView(Context context) {
        super(context);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected SquareAnnotationCanvasDrawer createCanvasDrawer() {
        return new SquareAnnotationCanvasDrawer();
    }

    @Override
    protected void init() {
        mModel = new SquareModel();
        mTempModel = new SquareModel();
    }

    @Override
    protected void updateCanvasDrawerModel(SquareAnnotationCanvasDrawer annotationCanvasDrawer) {
        super.updateCanvasDrawerModel(annotationCanvasDrawer);
        annotationCanvasDrawer.updateProperties(mTempModel.getRect());
    }

    @Override
    public void setModel(AnnotationModel model) {
        // Clones the given model so that the caller's object is not changed by later edits.
        mModel = (SquareModel) model.cloneModel();
        mTempModel.cloneFrom(mModel);

        invalidate();
    }

    @Override
    public void placeAnnotation(PointF position) {
        mModel.setRect(getStartPosition(position));
        mTempModel.cloneFrom(mModel);
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onChange(UndoRedoActions.Insert);
        }
    }

    private RectF getStartPosition(PointF position) {
        // The rect is centred on the point using the placing size from the superclass. For
        // example, 200x100 at (500, 400) gives (400, 350, 600, 450).
        float width = getWidthForPlacing();
        float height = getHeightForPlacing();
        float left = position.x - width / 2.0f;
        float top = position.y - height / 2.0f;
        float right = left + width;
        float bottom = top + height;
        return new RectF(left, top, right, bottom);
    }

    @Override
    public boolean isInPoint(PointF position) {
        // The point matches when it is within 15 px of the centre on both axes. The helper's
        // y-named parameters are used for the x check as well.
        PointF center = mModel.getCenter();
        return arePointsCloseEnoughToBeConsideredSamePoint(position.y, center.y) &&
                arePointsCloseEnoughToBeConsideredSamePoint(position.x, center.x);
    }

    private boolean arePointsCloseEnoughToBeConsideredSamePoint(float y, float centerY) {
        return Math.abs(y - centerY) <= 15.0f;
    }

    @Override
    protected boolean onTouchDown() {
        // Corner anchors count only on a focused square. Both branches end with isTouchInLine,
        // which also sets or clears focus.
        if (mModel.isFocused()) {
            if (isTouchInAnchor(mTempModel.mTopLeftAnchor)) {
                return true;
            }

            if (isTouchInAnchor(mTempModel.mTopRightAnchor)) {
                return true;
            }

            if (isTouchInAnchor(mTempModel.mBottomRightAnchor)) {
                return true;
            }

            if (isTouchInAnchor(mTempModel.mBottomLeftAnchor)) {
                return true;
            }

            if (isTouchInLine()) {
                return true;
            }
        } else {
            if (isTouchInLine()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onTouchMove(PointF touchPoint) {
        // Offsets run from the down point and are applied to the committed rect, so each event
        // places the rect absolutely from the gesture start. For example, with the top-left anchor
        // active, rect (100, 100, 300, 200) dragged by (20, -10) becomes (120, 90, 300, 200).
        float dx = touchPoint.x - mDownX;
        float dy = touchPoint.y - mDownY;
        RectF rect = mModel.getRect();
        if (mTempModel.mTopLeftAnchor.isActive) {
            mTempModel.setRect(
                    rect.left + dx,
                    rect.top + dy,
                    rect.right,
                    rect.bottom);
        } else if (mTempModel.mTopRightAnchor.isActive) {
            mTempModel.setRect(
                    rect.left,
                    rect.top + dy,
                    rect.right + dx,
                    rect.bottom);
        } else if (mTempModel.mBottomRightAnchor.isActive) {
            mTempModel.setRect(
                    rect.left,
                    rect.top,
                    rect.right + dx,
                    rect.bottom + dy);
        } else if (mTempModel.mBottomLeftAnchor.isActive) {
            mTempModel.setRect(
                    rect.left + dx,
                    rect.top,
                    rect.right,
                    rect.bottom + dy);
        } else {
            // With no corner active, the whole rect moves.
            mTempModel.setRect(
                    rect.left + dx,
                    rect.top + dy,
                    rect.right + dx,
                    rect.bottom + dy);
        }
    }

    @Override
    protected void onTouchUp() {
        // The anchor flags read by onTouchMove are cleared so that the next gesture starts with
        // none active.
        mTempModel.mTopLeftAnchor.isActive = false;
        mTempModel.mTopRightAnchor.isActive = false;
        mTempModel.mBottomRightAnchor.isActive = false;
        mTempModel.mBottomLeftAnchor.isActive = false;

        // Changes of one pixel or less are not reported.
        if (Math.abs(mTempModel.getRect().left - mModel.getRect().left) > 1.0f ||
                Math.abs(mTempModel.getRect().top - mModel.getRect().top) > 1.0f ||
                Math.abs(mTempModel.getRect().right - mModel.getRect().right) > 1.0f ||
                Math.abs(mTempModel.getRect().bottom - mModel.getRect().bottom) > 1.0f) {
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
            }
        }
        mModel.cloneFrom(mTempModel);
    }

    private boolean isTouchInLine() {
        // The four sides are tested in order: top, right, bottom, left. Only the outline is hit; a
        // touch in the interior fails.
        PointF tl = new PointF(mTempModel.getRect().left, mTempModel.getRect().top);
        PointF tr = new PointF(mTempModel.getRect().right, mTempModel.getRect().top);
        PointF br = new PointF(mTempModel.getRect().right, mTempModel.getRect().bottom);
        PointF bl = new PointF(mTempModel.getRect().left, mTempModel.getRect().bottom);
        PointF touchPoint = new PointF(mDownX, mDownY);
        if (isTouchNearLine(tl, tr, touchPoint)) {
            onGainedFocus();
            return true;
        } else if (isTouchNearLine(br, tr, touchPoint)) {
            onGainedFocus();
            return true;
        } else if (isTouchNearLine(br, bl, touchPoint)) {
            onGainedFocus();
            return true;
        } else if (isTouchNearLine(bl, tl, touchPoint)) {
            onGainedFocus();
            return true;
        } else {
            // A miss unfocuses the committed model directly and redraws.
            mModel.setFocused(false);
            invalidate();
        }
        return false;
    }

    @Override
    public AnnotationView cloneAnnotation() {
        SquareView squareView = new SquareView(getContext());
        cloneModelToView(squareView);
        return squareView;
    }
}
