/*
 * Shows a free-hand drawing annotation that can be moved and scaled from its four corners, plus a
 * Builder that records the strokes while the user draws. As in the other annotation views, mModel
 * holds the committed drawing and mTempModel the one being edited. onTouchDown finds a corner
 * anchor or a point near the stroke, onTouchMove rebuilds mTempModel from mModel and the drag
 * offset, and onTouchUp reports a ShapeChange and commits the result. While preview mode is on,
 * the drawer paints mModel directly and placement and change notices are skipped, which lets the
 * Builder grow the drawing live until build turns preview off.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.FreeDrawModel;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.MatrixUtils;
import com.talsatra.common.views.annotations.FreeDrawAnnotationCanvasDrawer;

public class FreeDrawView extends AnnotationView<FreeDrawModel, FreeDrawAnnotationCanvasDrawer> {
    /**
     * Set by the Builder while strokes are being recorded; it decides which model is painted and
     * suppresses undo notifications.
     */
    private boolean mIsPreviewMode = false;

    public FreeDrawView(Context context) {
        super(context);
    }

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreeDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // Clears the random-placement flag for drawings before the two empty models are created.
        mIsPlacedRandomly = false;

        mModel = new FreeDrawModel();
        mTempModel = new FreeDrawModel();
    }

    @Override
    protected FreeDrawAnnotationCanvasDrawer createCanvasDrawer() {
        return new FreeDrawAnnotationCanvasDrawer();
    }

    @Override
    protected void updateCanvasDrawerModel(FreeDrawAnnotationCanvasDrawer canvasDrawer) {
        super.updateCanvasDrawerModel(canvasDrawer);

        // In preview mode the drawer paints mModel, the object the Builder appends points to;
        // otherwise it paints mTempModel so drags show before they are committed.
        canvasDrawer.updateProperties(mIsPreviewMode ? mModel.getDrawingPath() : mTempModel.getDrawingPath(), mIsPreviewMode);
    }

    @Override
    public void setModel(AnnotationModel model) {
        // The model is kept by reference and only the temp model is a copy; build relies on this
        // to hand over the Builder's model.
        mModel = (FreeDrawModel) model;
        mTempModel.cloneFrom(mModel);

        invalidate();
    }

    // For initializing model WITHOUT cloning
    public void initModel(AnnotationModel model) {
        // Leaves mTempModel untouched, so until setModel runs the temp model still holds the empty
        // drawing created in init.
        mModel = (FreeDrawModel) model;
    }

    @Override
    public void placeAnnotation(PointF center) {
        // Does nothing in preview mode. A null center keeps the drawing where it was drawn;
        // otherwise the path is moved and the temp model resynced before focus is set and an
        // Insert is reported.
        if (!mIsPreviewMode) {
            if (center != null) {
                mModel.moveTo(center);
                mTempModel.cloneFrom(mModel);
            }
            setFocus(true);
            // notify
            if (mOnStateChangeListener != null) mOnStateChangeListener.onChange(UndoRedoActions.Insert);
        }
    }

    public void setPreviewMode(boolean shouldBePreview) {
        mIsPreviewMode = shouldBePreview;
    }

    public boolean isPreviewMode() {
        return mIsPreviewMode;
    }


    @Override
    protected boolean onTouchDown() {
        // Corner anchors are tried only when the drawing already has focus; an unfocused drawing
        // can be selected only by touching near its stroke.
        if (mModel.isFocused()) {
            // anchors check

            // check top-left anchor relation to the current model
            if (isTouchInAnchor(mTempModel.topLeftAnchor))
                return true;

            // check top-right anchor relation to the current model
            if (isTouchInAnchor(mTempModel.topRightAnchor))
                return true;

            // check bottom-right anchor relation to the current model
            if (isTouchInAnchor(mTempModel.bottomRightAnchor))
                return true;

            // check bottom-left anchor relation to the current model
            if (isTouchInAnchor(mTempModel.bottomLeftAnchor))
                return true;

            // drawing check
            if (isTouchOnDrawing()) return true;
        } else {
            return isTouchOnDrawing();
        }
        return false;
    }

    @Override
    protected void onTouchMove(PointF p) {
        float dx = p.x - mDownX;
        float dy = p.y - mDownY;

        // Only the horizontal drag decides the scale, and the corner opposite the dragged one is
        // passed as the fixed point. For the left-side corners dx is negated, so dragging outward
        // to the left still grows the drawing.
        if (mTempModel.topLeftAnchor.isActive) {
            float resizeFactor = calcResizeFactor(-dx);
            resize(resizeFactor,
                    calcOffsetFactorX(Anchor.AnchorPositions.BottomRight, resizeFactor),
                    calcOffsetFactorY(Anchor.AnchorPositions.BottomRight, resizeFactor));
        } else if (mTempModel.topRightAnchor.isActive) {
            float resizeFactor = calcResizeFactor(dx);
            resize(resizeFactor,
                    calcOffsetFactorX(Anchor.AnchorPositions.BottomLeft, resizeFactor),
                    calcOffsetFactorY(Anchor.AnchorPositions.BottomLeft, resizeFactor));
        } else if (mTempModel.bottomRightAnchor.isActive) {
            float resizeFactor = calcResizeFactor(dx);
            resize(resizeFactor,
                    calcOffsetFactorX(Anchor.AnchorPositions.TopLeft, resizeFactor),
                    calcOffsetFactorY(Anchor.AnchorPositions.TopLeft, resizeFactor));
        } else if (mTempModel.bottomLeftAnchor.isActive) {
            float resizeFactor = calcResizeFactor(-dx);
            resize(resizeFactor,
                    calcOffsetFactorX(Anchor.AnchorPositions.TopRight, resizeFactor),
                    calcOffsetFactorY(Anchor.AnchorPositions.TopRight, resizeFactor));
        } else {
            // move
            this.mTempModel.setFreeDraw(this.mModel.getDrawingPath().createOffsettedDrawing(dx, dy));
        }
    }

    private float calcResizeFactor(float resizingByOnAxisPixels) {
        // Divides the target width, which is the committed width plus the drag, by the current
        // temp width. With a committed width of 100, a temp width already at 110 and dx = 20, the
        // factor is 120 / 110, and scaling 110 by it gives 120, so repeated move events do not
        // compound.
        return ((resizingByOnAxisPixels + this.mModel.getDrawingPath().getWidth()) / this.mTempModel.getDrawingPath().getWidth());
    }

    private float calcOffsetFactorX(Anchor.AnchorPositions anchorPosition, float resizeFactor) {
        float xOfOldAnchor;
        float xOfResizedAnchor;

        // Right-side anchors use the right edge of the committed path, and all others use the left
        // edge.
        switch (anchorPosition) {
            case TopRight:
            case BottomRight:
                xOfOldAnchor = this.mModel.getDrawingPath().getRight().getX();
                xOfResizedAnchor = this.mModel.getDrawingPath().getRight().getX();
                break;
            default:
                xOfOldAnchor = this.mModel.getDrawingPath().getLeft().getX();
                xOfResizedAnchor = this.mModel.getDrawingPath().getLeft().getX();
                break;
        }

        // Returns x - x * resizeFactor, the shift under which x * resizeFactor plus the offset
        // equals x again. With the edge at 200 and a factor of 1.5, 200 * 1.5 = 300 and the offset
        // is -100, bringing the edge back to 200.
        return (xOfOldAnchor - (xOfResizedAnchor * resizeFactor));
    }

    private float calcOffsetFactorY(Anchor.AnchorPositions anchorPosition, float resizeFactor) {
        float yOfOldAnchor;
        float yOfResizedAnchor;

        // Bottom anchors use the bottom edge of the committed path, and all others use the top
        // edge; the offset is then computed as for x.
        switch (anchorPosition) {
            case BottomRight:
            case BottomLeft:
                yOfOldAnchor = this.mModel.getDrawingPath().getBottom().getY();
                yOfResizedAnchor = this.mModel.getDrawingPath().getBottom().getY();
                break;
            default:
                yOfOldAnchor = this.mModel.getDrawingPath().getTop().getY();
                yOfResizedAnchor = this.mModel.getDrawingPath().getTop().getY();
                break;
        }

        return (yOfOldAnchor - (yOfResizedAnchor * resizeFactor));
    }

    private void resize(float scale, float x, float y) {
        // Scaling acts on the temp model only, and the view is redrawn at once so it follows the
        // finger.
        this.mTempModel.resize(scale, x, y);
        invalidate();
    }

    @Override
    protected void onTouchUp() {
        // reset anchors
        mTempModel.topLeftAnchor.isActive = false;
        mTempModel.topRightAnchor.isActive = false;
        mTempModel.bottomRightAnchor.isActive = false;
        mTempModel.bottomLeftAnchor.isActive = false;

        // notify if changed
        float epsilon = 1;

        // No notice is sent in preview mode. Otherwise a ShapeChange is reported only when an edge
        // of the bounds moved by more than one pixel, while the commit below always runs.
        if (!mIsPreviewMode
                && (Math.abs(mTempModel.getDrawingPath().getLeft().getX() - this.mModel.getDrawingPath().getLeft().getX()) > epsilon // left anchor resize or move any axis
                || Math.abs(mTempModel.getDrawingPath().getTop().getY() - this.mModel.getDrawingPath().getTop().getY()) > epsilon // top anchor resize or move any axis
                || Math.abs(mTempModel.getDrawingPath().getRight().getX() - this.mModel.getDrawingPath().getRight().getX()) > epsilon // right anchor resize or move any axis
                || Math.abs(mTempModel.getDrawingPath().getBottom().getY() - this.mModel.getDrawingPath().getBottom().getY()) > epsilon)) // bottom anchor resize or move any axis
        {
            if (mOnStateChangeListener != null) mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
        }

        // update model
        mModel.cloneFrom(mTempModel);
    }

    private boolean isTouchOnDrawing() {
        // The hit test uses the touch-down point; a miss clears focus and redraws the view in its
        // unfocused state.
        if (isTouchNearDrawing(new PointF(mDownX, mDownY))) {
            onGainedFocus();
            return true;
        } else {
            this.mModel.setFocused(false);
        }

        invalidate();
        return false;
    }

    private boolean isTouchNearDrawing(PointF origin) {
        // Scans the points of the temp path and stops at the first one that is close enough; an
        // empty path never matches.
        for (AnnotationsInfo.DrawPoint drawPoint : this.mTempModel.getDrawingPath().getDrawPoints()) {
            if (isTouchNearPoint(new PointF(drawPoint.getX(), drawPoint.getY()), origin)) {
                return true;
            }
        }

        return false;
    }


    private boolean isTouchNearPoint(PointF p, PointF origin) {
        // The straight-line distance must be under 70 pixels times mScaleFactor, so the grab area
        // grows with the scale factor.
        double circleMaxSquradius = 70f * mScaleFactor;
        return Math.sqrt(Math.pow(p.x - origin.x, 2) + Math.pow(p.y - origin.y, 2)) < circleMaxSquradius;
    }

    @Override
    public AnnotationView cloneAnnotation() {
        FreeDrawView freeDrawView = new FreeDrawView(getContext());
        this.cloneModelToView(freeDrawView);
        return freeDrawView;
    }

    @Override
    public boolean isInPoint(PointF p) {
        // A drawing never reports itself as sitting at a given point.
        return false;
    }

    /**
     * Owns one FreeDrawModel and one FreeDrawView in preview mode. The model is given to the view
     * without cloning, so each recorded point shows on the preview at once. Feed a stroke through
     * the register methods, then call build to leave preview mode.
     */
    public static class Builder {
        private FreeDrawModel mDrawModel;
        private FreeDrawView mDrawView;

        public Builder(Context context) {
            mDrawView = new FreeDrawView(context);
            mDrawView.setPreviewMode(true);

            initModel();
        }

        private void initModel() {
            this.mDrawModel = new FreeDrawModel();
            this.mDrawView.initModel(this.mDrawModel);
        }

        public void registerTouchDown(MotionEvent event, Matrix canvasInverseMatrix) {
            // Touch coordinates are mapped through the inverse canvas matrix so points are stored
            // in unscaled canvas space. The down point is added with the flag set to true, unlike
            // the later points.
            PointF touchOriginalPoint = MatrixUtils.toOriginalPoint(canvasInverseMatrix, event.getX(), event.getY());
            this.mDrawModel.getDrawingPath().addDrawPoint(touchOriginalPoint.x, touchOriginalPoint.y, true);
            this.mDrawView.invalidate();
        }

        public void registerTouchMove(MotionEvent event, Matrix canvasInverseMatrix) {
            // Only the batched historical samples of the event are added; its current x and y are
            // not.
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                PointF touchOriginalPoint = MatrixUtils.toOriginalPoint(canvasInverseMatrix, event.getHistoricalX(i), event.getHistoricalY(i));
                this.mDrawModel.getDrawingPath().addDrawPoint(touchOriginalPoint.x, touchOriginalPoint.y, false);
            }
            this.mDrawView.invalidate();
        }

        public void registerTouchUp(MotionEvent event, Matrix canvasInverseMatrix) {
            // Adds the remaining historical samples in the same way as a move.
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                PointF touchOriginalPoint = MatrixUtils.toOriginalPoint(canvasInverseMatrix, event.getHistoricalX(i), event.getHistoricalY(i));
                this.mDrawModel.getDrawingPath().addDrawPoint(touchOriginalPoint.x, touchOriginalPoint.y, false);
            }
            this.mDrawView.invalidate();
        }

        public boolean isEmpty() {
            return this.mDrawModel.isEmpty();
        }

        public boolean isViewBigEnoughForDrawing() {
            // Delegates to the model with a threshold of 1.
            return mDrawModel.isBigEnoughForDraw(1f);
        }

        public void reset() {
            // Clears the shared model in place, so the preview view keeps drawing the same object,
            // now emptied.
            this.mDrawModel.reset();
            this.mDrawView.invalidate();
        }

        public FreeDrawView getDrawForPreview() {
            return this.mDrawView;
        }

        public FreeDrawView build() {
            // setModel keeps the Builder's model by reference and copies it into the temp model.
            // The same view instance is returned on every call.
            this.mDrawView.setModel(this.mDrawModel);
            this.mDrawView.setPreviewMode(false);
            return this.mDrawView;
        }
    }
}
