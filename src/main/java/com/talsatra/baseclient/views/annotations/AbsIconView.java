/*
 * Base view for an icon annotation: a bitmap in a rectangle with rotation and four corner anchors,
 * edited by touch. mModel is the committed state and mTempModel the working copy that is drawn.
 * Moves and resizes are computed from mModel plus the drag distance since touch-down and written
 * to mTempModel, which is copied back into mModel on lift. A second finger switches to rotation
 * mode, which ignores single-finger moves until the next lift. The state-change listener gets
 * Insert on placement and ShapeChange after a move, resize or rotation.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AbsIconModel;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.common.enums.Direction;
import com.talsatra.common.utils.CanvasUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.views.annotations.IconAnnotationCanvasDrawer;

public abstract class AbsIconView<T extends AbsIconModel> extends AnnotationView<T, IconAnnotationCanvasDrawer> {

    private static final String LOG_TAG = "AbsIconView";
    /**
     * The minimum icon width is this fraction of the drawable width, e.g. 100 for a 1000-wide
     * drawable.
     */
    private static final float MIN_WIDTH_RATIO = 0.1f;

    private float mMinIconWidth;
    /**
     * Set when a second finger goes down and cleared by the next onTouchUp.
     */
    private boolean mIsRotating;
    /**
     * Angle between the fingers when rotation starts, so only the change since then is applied.
     */
    private float mOriginalRotation;

    public AbsIconView(Context context) {
        super(context);
    }

    public AbsIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected IconAnnotationCanvasDrawer createCanvasDrawer() {
        return new IconAnnotationCanvasDrawer();
    }

    @Override
    public void setDrawableSize(int drawableWidth, int drawableHeight) {
        super.setDrawableSize(drawableWidth, drawableHeight);
        mMinIconWidth = drawableWidth * MIN_WIDTH_RATIO;
    }

    @Override
    protected void updateCanvasDrawerModel(IconAnnotationCanvasDrawer canvasDrawer) {
        super.updateCanvasDrawerModel(canvasDrawer);
        canvasDrawer.updateProperties(
                mTempModel.getIcon(),
                mTempModel.getRect(),
                mTempModel.getRotation());
    }

    @Override
    public void setModel(AnnotationModel model) {
        mModel = (T) model.cloneModel();
        // Syncs the working copy so drawing starts from the new state.
        mTempModel.cloneFrom(mModel);

        invalidate();
    }

    @Override
    public void placeAnnotation(PointF touchDownPoint) {
        mModel.setRect(getStartPosition(touchDownPoint));
        mTempModel.cloneFrom(mModel);
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onChange(UndoRedoActions.Insert);
        }
    }

    private RectF getStartPosition(PointF touchDownPoint) {
        // Centers the icon on the touch point, e.g. a 200 by 100 icon at (500,300) yields
        // (400,250,600,350).
        float left = touchDownPoint.x - getWidthForPlacing() / 2.0f;
        float top = touchDownPoint.y - getHeightForPlacing() / 2.0f;
        return new RectF(
                left,
                top,
                left + getWidthForPlacing(),
                top + getHeightForPlacing()
        );
    }

    @Override
    public boolean isInPoint(PointF touchDownPoint) {
        PointF center = mModel.getCenter();

        // A hit means within 15 units of the center on both axes, a square of side 30.
        return arePointsCloseEnoughToBeConsideredSamePoint(touchDownPoint.y, center.y)
                && arePointsCloseEnoughToBeConsideredSamePoint(touchDownPoint.x, center.x);
    }

    private boolean arePointsCloseEnoughToBeConsideredSamePoint(float a, float b) {
        return Math.abs(a - b) <= 15; // TODO change this 15 to some const
    }

    @Override
    protected boolean onTouchDown() {
        if (mIsRotating) {
            return false;
        }
        // When focused, the anchors are tested before the body so corner grabs win; isTouchInIcon
        // also sets or clears focus as a side effect.
        if (mModel.isFocused()) {
            if (isTouchInAnchor(mTempModel.mTopLeftAnchor)) {
                return true;
            } else if (isTouchInAnchor(mTempModel.mTopRightAnchor)) {
                return true;
            } else if (isTouchInAnchor(mTempModel.mBottomRightAnchor)) {
                return true;
            } else if (isTouchInAnchor(mTempModel.mBottomLeftAnchor)) {
                return true;
            } else if (isTouchInIcon()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (isTouchInIcon()) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onTouchMove(PointF touchPoint) {
        if(mIsRotating){
            return;
        }
        // Distances are measured from the down point and applied to mModel, so each move
        // recomputes from the gesture start instead of accumulating.
        float xDist = touchPoint.x - mDownX;
        float yDist = touchPoint.y - mDownY;
        Anchor anchor = mTempModel.getActiveAnchor();

        // The active anchor is classed by which extreme it currently is (leftmost, topmost, and so
        // on), which decides the axis that drives the resize.
        if (anchor != null) {
            if (anchor == mTempModel.getLeftMostAnchor()) {
                resizeRect(anchor.position, Direction.L, xDist, yDist);
            } else if (anchor == mTempModel.getTopMostAnchor()) {
                resizeRect(anchor.position, Direction.T, xDist, yDist);
            } else if (anchor == mTempModel.getRightMostAnchor()) {
                resizeRect(anchor.position, Direction.R, xDist, yDist);
            } else if (anchor == mTempModel.getBottomMostAnchor()) {
                resizeRect(anchor.position, Direction.B, xDist, yDist);
            }
        } else {
            mTempModel.setRect(mModel.getRect().left + xDist,
                    mModel.getRect().top + yDist,
                    mModel.getRect().right + xDist,
                    mModel.getRect().bottom + yDist);
        }
    }

    private void resizeRect(Anchor.AnchorPositions position, Direction direction, float xDist, float yDist) {
        // The driving axis sets the other through the aspect ratio: with ratio 2, a left drag of
        // -20 gives 20 and 10, moving left by 20 and top by 10 at TopLeft.
        float adjustedXDist = yDist * mModel.getAspectRatio();
        float adjustedYDist = xDist / mModel.getAspectRatio();
        RectF rect = new RectF(mModel.getRect());
        switch (direction) { // get xDist & yDist according to the direction of stretching
            case L:
                resizeRect(position, -xDist, -adjustedYDist, rect);
                break;
            case T:
                resizeRect(position, -adjustedXDist, -yDist, rect);
                break;
            case R:
                resizeRect(position, xDist, adjustedYDist, rect);
                break;
            case B:
                resizeRect(position, adjustedXDist, yDist, rect);
                break;
        }

        if (!isResizingLegal(rect)) {
            return;
        }

        mTempModel.setRect(rect);
    }

    /**
     * Positive distances always grow the rect away from the named corner and negative ones shrink
     * it.
     */
    private void resizeRect(Anchor.AnchorPositions position, float xDist, float yDist, RectF rect) {
        switch (position) {
            case TopLeft:
                rect.left -= xDist;
                rect.top -= yDist;
                break;
            case TopRight:
                rect.right += xDist;
                rect.top -= yDist;
                break;
            case BottomLeft:
                rect.left -= xDist;
                rect.bottom += yDist;
                break;
            case BottomRight:
                rect.right += xDist;
                rect.bottom += yDist;
                break;
        }
    }

    /**
     * Rejected frames leave mTempModel at its last accepted size; only width is checked against
     * the minimum.
     */
    private boolean isResizingLegal(RectF rect) {
        if (mTempModel.getIcon() == null) {
            return false;
        }


        if (rect.width() < mMinIconWidth) { // if icon minimal size is reached, prevent further stretching
            return false;
        }

        return true;
    }

    @Override
    protected void onTouchUp() {
        if (mIsRotating) { // finger is removed, already handled in onSecondFingerTouchUp
            mIsRotating = false;
            return;
        }
        // check if we have changed the shape
        mTempModel.mTopLeftAnchor.isActive = false;
        mTempModel.mTopRightAnchor.isActive = false;
        mTempModel.mBottomRightAnchor.isActive = false;
        mTempModel.mBottomLeftAnchor.isActive = false;
        // A change above 1 unit on any edge counts as a shape change; smaller jitter is committed
        // silently, and the listener is called before mModel takes the new rect.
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

    /**
     * Point-in-quadrilateral test using the four anchor centers in order top, right, bottom, left,
     * so it follows a rotated icon; a NullPointerException counts as a miss.
     */
    private boolean isTouchInIcon() {
        try {
            PointF touchPoint = new PointF(mDownX, mDownY);
            PointF horizontalMin = mModel.getLeftMostAnchor().center;
            PointF verticalMin = mModel.getTopMostAnchor().center;
            PointF horizontalMax = mModel.getRightMostAnchor().center;
            PointF verticalMax = mModel.getBottomMostAnchor().center;

            if (CanvasUtils.isPointToLeftOfLine(touchPoint, verticalMin, horizontalMax) &&
                    !CanvasUtils.isPointToLeftOfLine(touchPoint, horizontalMin, verticalMax) &&
                    CanvasUtils.isPointToLeftOfLine(touchPoint, horizontalMin, verticalMin) &&
                    !CanvasUtils.isPointToLeftOfLine(touchPoint, verticalMax, horizontalMax)) {
                onGainedFocus();
                return true;
            } else {
                mModel.setFocused(false);
                invalidate();
                return false;
            }
        } catch(NullPointerException e){
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean onSecondFingerTouchDown() {
        mIsRotating = true;
        // The down points of both fingers fix the starting angle.
        mOriginalRotation = getRotationInDegrees(new PointF(mDownX,mDownY), new PointF(mSecondDownX,mSecondDownY));
        return true;
    }

    @Override
    protected void onMultipleFingersTouchMove(PointF firstFingerTouchPoint, PointF secondFingerTouchPoint) {
        // Zero is taken as unset and recomputed from the current fingers, which also happens when
        // the true start angle is exactly 0.
        if (mOriginalRotation ==0){
            mOriginalRotation = getRotationInDegrees(firstFingerTouchPoint, secondFingerTouchPoint);
        }
        // Adds the change to mModel's committed Z, e.g. a start of 30 and current 75 adds 45.
        float rotation = getRotationInDegrees(firstFingerTouchPoint, secondFingerTouchPoint) - mOriginalRotation;
        mTempModel.setRotationZ(mModel.getRotation().getZ() + rotation);
    }

    private float getRotationInDegrees(PointF firstTouchPoint, PointF secondTouchPoint) {
        float xDist = firstTouchPoint.x - secondTouchPoint.x;
        float yDist = firstTouchPoint.y - secondTouchPoint.y;
        // Math.atan2 gives radians between -π and π, so the result lies between -180 and 180
        // degrees.
        return (float) Math.toDegrees(Math.atan2(yDist, xDist));
    }

    @Override
    protected void onSecondFingerTouchUp() {
        super.onSecondFingerTouchUp();

        if (mIsRotating && mOnStateChangeListener != null) {
            mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
        }
        //Insure to keep rotation
        mModel.cloneFrom(mTempModel);
    }

    public void setIcon(Bitmap icon) {
        // Both models are set, so the drawn and committed icons match without a clone.
        mModel.setIcon(icon);
        mTempModel.setIcon(icon);
    }

    public void flipVert() {
        // 180 minus the angle toggles 0 and 180, so two flips restore it; the change is committed
        // at once without notifying the listener.
        mTempModel.setRotationX(180 - mTempModel.getRotation().getX());
        mModel.cloneFrom(mTempModel);
    }

    public void flipHorz() {
        mTempModel.setRotationY(180 - mTempModel.getRotation().getY());
        mModel.cloneFrom(mTempModel);
    }
}
