/*
 * Shows a circle annotation that the user can select, move and resize by touch. Two models are
 * kept: mModel holds the committed shape and mTempModel the shape being dragged, which is the one
 * the canvas drawer paints. A gesture runs through three steps. onTouchDown picks an anchor or the
 * circle's outline and sets focus. onTouchMove rebuilds mTempModel from mModel plus the drag
 * offset. onTouchUp reports a shape change to the listener and copies mTempModel back into mModel.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.CircleModel;
import com.talsatra.common.views.annotations.CircleAnnotationCanvasDrawer;

public class CircleView extends AnnotationView<CircleModel, CircleAnnotationCanvasDrawer> {
    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public CircleView(Context context, boolean isRandomModel, int bodyColor, PointF center, float radius, float fullRadiusSizeToParent) {
        super(context, isRandomModel, bodyColor, center, radius);

        // The stroke thickness scales with fullRadiusSizeToParent, so a circle sized against a
        // larger parent gets a proportionally thicker outline.
        getAnnotationCanvasDrawer().setAnnotationThicknessSize(ANNOTATION_THICKNESS * fullRadiusSizeToParent);
    }

    @Override
    protected void init(float radius) {
        // Creates both models first so they exist, then scales their default radius by the given
        // factor.
        init();
        mModel.setRadius(mModel.radius * radius);
        mTempModel.setRadius(mTempModel.radius * radius);
    }

    @Override
    protected void init() {
        mModel = new CircleModel();
        mTempModel = new CircleModel();
    }

    @Override
    protected CircleAnnotationCanvasDrawer createCanvasDrawer() {
        return new CircleAnnotationCanvasDrawer();
    }

    @Override
    protected void updateCanvasDrawerModel(CircleAnnotationCanvasDrawer circleAnnotationCanvasDrawer) {
        super.updateCanvasDrawerModel(circleAnnotationCanvasDrawer);

        // Feeds the drawer from mTempModel, so a drag in progress is painted before it is
        // committed.
        circleAnnotationCanvasDrawer.updateProperties(mTempModel.radius, mTempModel.center);
    }

    @Override
    public void placeAnnotation(PointF center) {
        // Puts the circle at the given point, syncs the temp model and reports an Insert so the
        // placement can be undone.
        mModel.setCenter(center.x, center.y);
        mTempModel.cloneFrom(mModel);

        // notify
        if (mOnStateChangeListener != null) mOnStateChangeListener.onChange(UndoRedoActions.Insert);

        invalidate();
    }


    @Override
    public boolean isInPoint(PointF p) {
        // Uses exact float comparisons, so this is true only for a circle still at its minimum
        // size whose center is exactly p.
        return (p.x == mModel.center.x && p.y == mModel.center.y && mModel.radius == CircleModel.getMinSize());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and takes the parent's measured size, so the parent must be a
        // View that has already been measured.
        View v = (View) getParent();
        setMeasuredDimension(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    @Override
    protected boolean onTouchDown() {
        // When focused, anchors are tried first, in the order left, top, right, bottom, and the
        // first hit ends the check. Only when none is hit does the outline test run, which is also
        // the only test for an unfocused circle.
        if (mModel.isFocused()) {
            // anchors check

            // check anchor's left relation to the current model
            if (isTouchInAnchor(mTempModel.leftAnchor))
                return true;

            // check anchor's top relation to the current model
            if (isTouchInAnchor(mTempModel.topAnchor))
                return true;

            // check anchor's right relation to the current model
            if (isTouchInAnchor(mTempModel.rightAnchor))
                return true;

            // check anchor's bottom relation to the current model
            if (isTouchInAnchor(mTempModel.bottomAnchor))
                return true;

            // circle check
            if (isTouchInCircle()) return true;
        } else {
            // circle check
            if (isTouchInCircle()) return true;
        }
        return false;
    }

    @Override
    protected void onTouchMove(PointF p) {
        // Offsets are measured from the touch-down point and applied to mModel, the shape as it
        // was before the gesture, so each move event recomputes the whole change instead of adding
        // to the previous one.
        float dx = p.x - mDownX;
        float dy = p.y - mDownY;

        // Dragging the left anchor 20 pixels to the left gives dx = -20, which turns radius 100
        // into 120, so dragging outward from either side grows the circle.
        if (mTempModel.leftAnchor.isActive) {
            // resize according to left
            mTempModel.setRadius(mModel.radius - dx);
        } else if (mTempModel.topAnchor.isActive) {
            // resize according to top
            mTempModel.setRadius(mModel.radius - dy);
        } else if (mTempModel.rightAnchor.isActive) {
            // resize according to right
            mTempModel.setRadius(mModel.radius + dx);
        } else if (mTempModel.bottomAnchor.isActive) {
            // resize according to bottom
            mTempModel.setRadius(mModel.radius + dy);
        } else {
            // move
            mTempModel.setCenter(mModel.center.x + dx, mModel.center.y + dy);
        }
    }

    @Override
    protected void onTouchUp() {
        // deactivate anchors
        mTempModel.leftAnchor.isActive = false;
        mTempModel.topAnchor.isActive = false;
        mTempModel.rightAnchor.isActive = false;
        mTempModel.bottomAnchor.isActive = false;

        // notify if changed
        float epsilon = 1;
        // A change counts only when the radius or center moved more than one pixel; smaller jitter
        // is committed silently, and the commit below always runs.
        if ((Math.abs(mTempModel.radius - this.mModel.radius) > epsilon // radius changed
                || Math.abs(mTempModel.center.x - this.mModel.center.x) > epsilon // resize or move any axis
                || Math.abs(mTempModel.center.y - this.mModel.center.y) > epsilon))
            if (mOnStateChangeListener != null)
                mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);

        mModel.cloneFrom(mTempModel);
    }

    private boolean isTouchInCircle() {
        // Accepts touches in a ring around the outline whose half-width is twice Anchor.RADIUS
        // times mScaleFactor, comparing squared distances to avoid a square root. With radius 100
        // and a half-width of 10, a touch 95 pixels from the center lies between 90 and 110 and is
        // accepted, while one at 50 is rejected and clears focus.
        double distanceOfTouchFromCircleCenterSquared = Math.pow((mDownX - mTempModel.center.x), 2) + Math.pow(mDownY - mTempModel.center.y, 2);
        double circleMaxSquradius = Math.pow(mTempModel.radius + Anchor.RADIUS * 2 * mScaleFactor, 2);
        double circleMinSquradius = Math.pow(mTempModel.radius - Anchor.RADIUS * 2 * mScaleFactor, 2);

        if (distanceOfTouchFromCircleCenterSquared <= circleMaxSquradius
                && distanceOfTouchFromCircleCenterSquared >= circleMinSquradius) {
            onGainedFocus();
            return true;
        } else {
            mModel.setFocused(false);
        }

        invalidate();
        return false;
    }

    @Override
    public void setModel(AnnotationModel model) {
        // Stores a clone of the incoming model, so later edits here do not reach the caller's
        // object, then copies it into the temp model.
        mModel = (CircleModel) model.cloneModel();
        mTempModel.cloneFrom(mModel);

        invalidate();
    }

    public PointF getCenter() {
        // Returns the temp model's own center point, so the value reflects a drag that is still in
        // progress.
        return mTempModel.center;
    }

    @Override
    public AnnotationView cloneAnnotation() {
        // The copy is built with the plain constructor and then receives this view's model through
        // cloneModelToView.
        CircleView circleView = new CircleView(getContext());
        cloneModelToView(circleView);
        return circleView;
    }
}
