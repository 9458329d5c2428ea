/*
 * Arrow annotation defined by a tail point and a head point. A touch near the segment focuses the
 * arrow and drags the whole of it. When the arrow is already focused, a touch on the head or tail
 * anchor moves only that end. Moves are written into the temp model as offsets from the committed
 * model. On touch up the temp model is committed, and a ShapeChange is reported if an end moved.
 * placeAnnotation either creates a default diagonal arrow or moves an existing one, then reports
 * an Insert.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.ArrowModel;
import com.talsatra.common.views.annotations.ArrowAnnotationCanvasDrawer;

public class ArrowView extends AnnotationView<ArrowModel, ArrowAnnotationCanvasDrawer> {

    private static final int ARROW_HEAD_LENGTH = mResources.getDimensionPixelSize(R.dimen.arrow_head_length);

    public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArrowView(Context context) {
        super(context);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ArrowAnnotationCanvasDrawer createCanvasDrawer() {
        return new ArrowAnnotationCanvasDrawer();
    }

    @Override
    protected void init() {
        mModel = new ArrowModel();
        mTempModel = new ArrowModel();
    }

    @Override
    protected void initScaledParams() {
        super.initScaledParams();
        // Scaled like the other sizes, so the arrowhead keeps the same length on screen at every
        // zoom level.
        getAnnotationCanvasDrawer().setArrowHeadSize(mScaleFactor * ARROW_HEAD_LENGTH);
    }

    @Override
    protected void updateCanvasDrawerModel(ArrowAnnotationCanvasDrawer annotationCanvasDrawer) {
        super.updateCanvasDrawerModel(annotationCanvasDrawer);
        // Head and tail come from the temp model, so the drawn arrow follows a drag before it is
        // committed.
        annotationCanvasDrawer.updateProperties(mTempModel.head, mTempModel.tail);
    }

    public void setModel(AnnotationModel model) {
        // Keeps a clone, so the view does not share the caller's model. The temp model is then
        // synced to it.
        mModel = (ArrowModel) model.cloneModel();
        mTempModel.cloneFrom(mModel);
        invalidate();
    }

    @Override
    public void placeAnnotation(PointF point) {
        // A width of 0 means the arrow has no geometry yet. For a 40 px default size and the point
        // (100,100), the tail becomes (80,80) and the head (120,120), a diagonal centred on the
        // point.
        if (mModel.getWidth() == 0) {
            mModel.setTail(getStartTail(point));
            mModel.setHead(getStartHead(mModel.tail));
        } else {
            mModel.moveTo(point);
        }
        mTempModel.cloneFrom(mModel);
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onChange(UndoRedoActions.Insert);
        }
    }

    private PointF getStartTail(PointF point) {
        return new PointF(point.x - getDefaultWidth() / 2, point.y - getDefaultHeight() / 2);
    }

    private PointF getStartHead(PointF tail) {
        return new PointF(tail.x + getDefaultWidth(), tail.y + getDefaultHeight());
    }

    @Override
    public boolean isInPoint(PointF point) {
        // True only when point.x exactly equals the tail x plus half the default width. The y
        // coordinate is not checked.
        return point.x == mModel.tail.x + getDefaultWidth() / 2;
    }

    @Override
    protected boolean onTouchDown() {
        if (mModel.isFocused()) {
            // The head is tested first, so where the two anchors overlap, the head is grabbed.
            if (isTouchInAnchor(mTempModel.headAnchor)) {
                return true;
            }
            if (isTouchInAnchor(mTempModel.tailAnchor)) {
                return true;
            }

            return isTouchInLine();
        } else {
            return isTouchInLine();

        }
    }

    @Override
    protected void onTouchMove(PointF point) {
        // Offsets are measured from the committed model, not the temp model, so each move sets the
        // total drag delta instead of adding to earlier moves. For example, a head at (100,100)
        // with a down at (50,50) and a finger now at (60,45) gives (110,95).
        float newHeadX = mModel.head.x + point.x - mDownX;
        float newHeadY = mModel.head.y + point.y - mDownY;
        float newTailX = mModel.tail.x + point.x - mDownX;
        float newTailY = mModel.tail.y + point.y - mDownY;

        if (mTempModel.headAnchor.isActive) {
            PointF newHeadPoint = new PointF(newHeadX, newHeadY);
            PointF tailPoint = new PointF(mTempModel.tail.x, mTempModel.tail.y);
            float distance = distance(newHeadPoint, tailPoint);
            float headSize = getAnnotationCanvasDrawer().getArrowHeadSize();
            // The moved end is only accepted while the arrow stays longer than two arrowhead
            // lengths. Otherwise that end stays where it last was.
            if (distance > 2 * headSize) {
                mTempModel.setHead(newHeadX, newHeadY);
            }

        } else if (mTempModel.tailAnchor.isActive) {
            PointF newTailPoint = new PointF(newTailX, newTailY);
            PointF headPoint = new PointF(mTempModel.head.x, mTempModel.head.y);
            float distance = distance(newTailPoint, headPoint);
            float headSize = getAnnotationCanvasDrawer().getArrowHeadSize();
            if (distance > 2 * headSize) {
                mTempModel.setTail(newTailX, newTailY);
            }

        } else {
            mTempModel.setHeadAndTail(newHeadX, newHeadY, newTailX, newTailY);
        }

    }

    @Override
    protected void onTouchUp() {
        mTempModel.headAnchor.isActive = false;
        mTempModel.tailAnchor.isActive = false;
        // Compare before committing, because after cloneFrom the models are equal. A change counts
        // only if some endpoint moved more than MOVE_DISTANCE on an axis. The listener is called
        // only when one is set.
        if (mOnStateChangeListener != null && (Math.abs(mTempModel.tail.x - mModel.tail.x) > MOVE_DISTANCE || Math.abs(mTempModel.tail.y - mModel.tail.y) > MOVE_DISTANCE
                || Math.abs(mTempModel.head.x - mModel.head.x) > MOVE_DISTANCE || Math.abs(mTempModel.head.y - mModel.head.y) > MOVE_DISTANCE)) {
            mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
        }
        // Commits the edit, so the next drag starts from this shape.
        mModel.cloneFrom(mTempModel);
    }

    private boolean isTouchInLine() {
        PointF downPoint = new PointF(mDownX, mDownY);
        boolean isTouchNearLine = isTouchNearLine(mTempModel.tail, mTempModel.head, downPoint);
        if (isTouchNearLine) {
            onGainedFocus();
            return true;
        } else {
            mModel.setFocused(false);
            invalidate();
            // Returning false from the touch down means this view does not take the gesture, and
            // the arrow is also unfocused and redrawn.
            return false;
        }
    }

    @Override
    public AnnotationView cloneAnnotation() {
        // The new view's constructor creates its own models, so the clone can then be handed a
        // copy of this view's model.
        ArrowView cloneArrowView = new ArrowView(getContext());
        cloneModelToView(cloneArrowView);
        return cloneArrowView;
    }
}
