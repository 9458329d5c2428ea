/*
 * Draws one annotation shape over an image and turns touches into edits of that shape, working in
 * image coordinates rather than screen pixels. updateMatrix supplies the image-to-screen matrix:
 * onDraw applies it to the canvas, and onTouchEvent inverts it for touch points. Each view holds
 * two models of the same type. mModel is the committed state and mTempModel is the copy being
 * edited during a drag; subclasses commit one into the other. Subclasses must create both models
 * in init() or init(float), because the constructors call setFocusable, setColor and
 * placeAnnotation, which all use them. The boundaries, the minimum size and the layer-number flag
 * are static, so they are shared by every instance.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.CircleModel;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.MatrixUtils;
import com.talsatra.common.views.annotations.AbsAnnotationCanvasDrawer;

import java.util.Random;

public abstract class AnnotationView<T extends AnnotationModel, S extends AbsAnnotationCanvasDrawer> extends View {
    public static final float RANDOM_PLACING_PADDING_FACTOR = 0.15f;
    private static final String TAG = "AnnotationView";
    /**
     * Read once when the class loads, so the application context must already exist. The dimension
     * constants below are pixel sizes taken from it.
     */
    protected static final Resources mResources = BaseTalsaTraApplication.getContext().getResources();
    protected static final int ANNOTATION_THICKNESS = mResources.getDimensionPixelSize(R.dimen.annotations_thickness);
    protected static final int BORDER_THICKNESS = mResources.getDimensionPixelSize(R.dimen.border_thickness);
    protected static final float MAX_DISTANCE_TOUCH_AREA = mResources.getDimensionPixelSize(R.dimen.max_distance_touch_area);
    protected static final float MOVE_DISTANCE = 1.0f;
    public static final int MIN_ANNOTATION_SIZE = mResources.getDimensionPixelSize(R.dimen.annotation_size);
    private static final long FLICKERING_DURATION_MILLIS = 200;
    /**
     * Set only by calcMinAnnotationSize, and shared by every annotation view.
     */
    public static float msSizeFactor = 1.0f;
    private static int msMinAnnotationSize = MIN_ANNOTATION_SIZE;
    protected float mDownY;
    protected float mDownX;
    protected Matrix mMatrix = new Matrix();
    protected float[] mMatrixValues = new float[9];
    protected int mImageWidth;
    protected int mImageHeight;
    protected boolean mIsDragging;
    protected boolean mIsPlacedRandomly = true;
    //mSecondDownX and mSecondDownY hold the touch point of the second finger, -1 when it is lifted
    protected float mSecondDownX = -1;
    protected float mSecondDownY = -1;
    /**
     * Image units per screen pixel, which is 1 divided by the matrix x-scale. It stays 0 until
     * updateMatrix runs, so until then every scaled tolerance and thickness is 0.
     */
    protected float mScaleFactor;
    /**
     * Field initializers run after the View super constructor, so getContext() already returns the
     * context here. A double tap calls onDoubleTapNoteView.
     */
    final GestureDetector mGestureDetector = new GestureDetector(getContext(), new TapGestureDetector(this::onDoubleTapNoteView));
    protected T mModel;
    protected T mTempModel;
    protected OnStateChangedListener mOnStateChangeListener;
    private S mAnnotationCanvasDrawer;
    private AlphaAnimation mFlickeringAnimation;

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAnnotationCanvasDrawer = createCanvasDrawer();
        initFlickeringAnimation();
        init();
    }

    public AnnotationView(Context context, boolean focusable, int color, PointF point, float minTouchAreaFactor) {
        super(context, null, 0);
        mAnnotationCanvasDrawer = createCanvasDrawer();
        init(minTouchAreaFactor);
        initFlickeringAnimation();
        setFocusable(focusable);
        setColor(color);
        placeAnnotation(point);

    }

    public PointF getStartPoint() {
        return new PointF(mImageWidth / 2.0f, mImageHeight / 2.0f);
    }

    protected abstract S createCanvasDrawer();

    protected abstract void init();

    protected void init(float minTouchAreaFactor) {

    }

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMatrix != null) {
            canvas.concat(mMatrix);
        }
        updateCanvasDrawerModel(mAnnotationCanvasDrawer);
        mAnnotationCanvasDrawer.drawOnCanvas(canvas, mModel.isFocused());
    }

    public static void setShowLayerNumber(boolean showLayerNumber) {
        AbsAnnotationCanvasDrawer.setDrawLayerNumber(showLayerNumber);
    }

    protected void updateCanvasDrawerModel(S annotationCanvasDrawer) {
        // Uses the field, which is the same drawer onDraw passes in. Colour and layer come from
        // the committed model, but the anchors come from the temp model so they follow a drag in
        // progress.
        mAnnotationCanvasDrawer.updateProperties(mModel.getColor(), mModel.getLayer(), mTempModel.getAnchors());
    }

    protected final S getAnnotationCanvasDrawer() {
        return mAnnotationCanvasDrawer;
    }

    public void updateMatrix(Matrix matrix) {
        // Keeps a reference to the caller's matrix rather than a copy, so later changes the caller
        // makes to it also move the drawing.
        mMatrix = matrix;
        mMatrix.getValues(mMatrixValues);
        initScaledParams();
        invalidate();
    }

    protected void initScaledParams() {
        // Screen-pixel sizes are converted into image units so they look the same at any zoom. For
        // example, with a matrix scale of 2 the factor is 0.5, so an 8 px thickness is drawn as 4
        // image units, which is 8 px again on screen.
        mScaleFactor = 1.0f / mMatrixValues[Matrix.MSCALE_X];
        mAnnotationCanvasDrawer.setThicknessSizes(ANNOTATION_THICKNESS * mScaleFactor, BORDER_THICKNESS * mScaleFactor, Anchor.RADIUS * mScaleFactor, Anchor.INNER_RADIUS * mScaleFactor);
    }

    public abstract void setModel(AnnotationModel model);

    public boolean isPlacedRandomly() {
        return mIsPlacedRandomly;
    }

    public void setDrawableSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public abstract boolean isInPoint(PointF point);

    public static void setBoundaries(RectF boundaries) {
        // Static, so every model shares the same boundaries. getRandomPointForPlacing reads them.
        AnnotationModel.setOriginalBoundaries(boundaries);
    }

    public void setOnStateChangeListener(OnStateChangedListener onStateChangeListener) {
        mOnStateChangeListener = onStateChangeListener;
    }

    public OnStateChangedListener getOnStateChangeListener() {
        return mOnStateChangeListener;
    }

    public void setFocus(boolean focus) {
        if (mModel.isFocused() != focus) {
            mModel.setFocused(focus);
            afterFocusChanged();
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        if (mModel.isFocusable() != focusable) {
            mModel.setFocusable(focusable);
        }
    }

    protected void afterFocusChanged() {
        invalidate();
    }

    public boolean isAnnotationFocused() {
        return mModel.isFocused();
    }


    /**
     * Returns the dot product of AB and BC, not AB and AC. A positive result means C lies past B
     * in the direction from A to B.
     */
    private float dotProduct(PointF pointA, PointF pointB, PointF pointC) {
        PointF AB = new PointF();
        PointF BC = new PointF();
        AB.x = pointB.x - pointA.x;
        AB.y = pointB.y - pointA.y;
        BC.x = pointC.x - pointB.x;
        BC.y = pointC.y - pointB.y;
        float dot = AB.x * BC.x + AB.y * BC.y;

        return dot;
    }

    /**
     * Returns the signed z of AB × AC, which is twice the area of triangle ABC. Its sign shows
     * which side of AB the point C is on.
     */
    private float crossProduct(PointF pointA, PointF pointB, PointF pointC) {
        PointF AB = new PointF();
        PointF AC = new PointF();
        AB.x = pointB.x - pointA.x;
        AB.y = pointB.y - pointA.y;
        AC.x = pointC.x - pointA.x;
        AC.y = pointC.y - pointA.y;
        return AB.x * AC.y - AB.y * AC.x;
    }

    protected float distance(PointF pointA, PointF pointB) {
        float d1 = pointA.x - pointB.x;
        float d2 = pointA.y - pointB.y;

        return (float) Math.sqrt(d1 * d1 + d2 * d2);
    }

    protected boolean isTouchNearLine(PointF tail, PointF head, PointF touchPoint) {
        float lineToPointDistance2D = lineToPointDistance2D(tail, head, touchPoint);
        return lineToPointDistance2D < getFactoredMaxTouchArea();
    }

    protected boolean isPointInRect(PointF point, RectF rect) {
        float touchArea = getFactoredMaxTouchArea();
        // The rectangle is widened by the scaled touch tolerance on every side, so touches just
        // outside the edge still count as inside.
        if (point.x >= rect.left - touchArea && point.x <= rect.right + touchArea) {
            if (point.y >= rect.top - touchArea && point.y <= rect.bottom + touchArea) {
                return true;
            }
        }
        return false;
    }

    private float getFactoredMaxTouchArea() {
        return MAX_DISTANCE_TOUCH_AREA * mScaleFactor;
    }

    /**
     * Returns the distance from C to the segment AB, not to the infinite line. For A=(0,0) and
     * B=(10,0): C=(5,3) passes both end checks and gives |30/10| = 3, while C=(13,4) lies past B
     * and gives |BC| = 5.
     */
    private float lineToPointDistance2D(PointF pointA, PointF pointB, PointF pointC) {
        float distance = crossProduct(pointA, pointB, pointC) / distance(pointA, pointB);
        if (dotProduct(pointA, pointB, pointC) > 0) {
            return distance(pointB, pointC);
        }
        if (dotProduct(pointB, pointA, pointC) > 0) {
            return distance(pointA, pointC);
        }
        return Math.abs(distance);
    }

    protected boolean onSecondFingerTouchDown() {
        return false;
    }

    protected boolean isTouchInAnchor(Anchor anchor) {
        // Compares squared distances, so no square root is needed. The hit radius is twice the
        // anchor radius, scaled into image units. isActive is set as a side effect, and
        // onTouchMove reads it.
        anchor.isActive = Math.pow((mDownX - anchor.center.x), 2) + Math.pow((mDownY - anchor.center.y), 2) <= Math.pow(Anchor.RADIUS * 2 * mScaleFactor, 2);
        return anchor.isActive;
    }

    protected void onGainedFocus() {
        if (mOnStateChangeListener != null) {
            // The listener is told before the model is marked focused.
            mOnStateChangeListener.onGainFocus();
        }
        mModel.setFocused(true);
        invalidate();
    }

    public T getModel() {
        return mModel;
    }

    public T getTempModel() {
        return mTempModel;
    }

    public void setColor(int color) {
        mModel.setColor(color);
        mTempModel.setColor(color);
        invalidate();
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event before the focus check, so double taps are
        // reported even on views that will not handle the touch.
        super.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (!mModel.isFocused() && !mModel.isFocusable()) {
            // When ACTION_DOWN returns false here, Android sends no further events of that gesture
            // to this view.
            return false;
        }

        // Pointer down and up events carry the pointer index in the high bits, so they must be
        // masked. Down, move and up are compared unmasked in the switch below.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // If another annotation is being dragged, control falls through to the switch, which
            // matches no case for a pointer-down, so the event returns false.
            if (mOnStateChangeListener == null || !mOnStateChangeListener.isAnotherAnnotationBeingDragged()) {
                int pointerIndex = event.getActionIndex();
                PointF point = MatrixUtils.toOriginalPoint(mMatrix, event.getX(pointerIndex), event.getY(pointerIndex));
                mSecondDownX = point.x;
                mSecondDownY = point.y;
                return onSecondFingerTouchDown();
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            onSecondFingerTouchUp();
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnStateChangeListener != null && mOnStateChangeListener.isAnotherAnnotationBeingDragged()) {
                    return false;
                } else {
                    PointF point = MatrixUtils.toOriginalPoint(mMatrix, event.getX(), event.getY());
                    mDownX = point.x;
                    mDownY = point.y;
                    return onTouchDown();
                }
            case MotionEvent.ACTION_MOVE:
                mIsDragging = true;
                PointF point = MatrixUtils.toOriginalPoint(mMatrix, event.getX(0), event.getY(0));
                if (event.getPointerCount() > 1) {
                    PointF secondPoint = MatrixUtils.toOriginalPoint(mMatrix, event.getX(1), event.getY(1));
                    // Handles a second finger whose pointer-down this view did not record, by
                    // taking its position on the first two-finger move. Only pointers 0 and 1 are
                    // read.
                    if (mSecondDownX == -1) {
                        mSecondDownX = secondPoint.x;
                        mSecondDownY = secondPoint.y;
                        onSecondFingerTouchDown();
                    }
                    onMultipleFingersTouchMove(point, secondPoint);
                } else {
                    onTouchMove(point);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mIsDragging = false;
                onTouchUp();
                return true;
        }
        return false;

    }

    public void onDoubleTapNoteView() {

    }

    protected void onSecondFingerTouchUp() {
        mSecondDownX = -1;
        mSecondDownY = -1;
    }

    protected abstract boolean onTouchDown();

    protected void onMultipleFingersTouchMove(PointF firstPoint, PointF secondPoint) {

    }

    protected float getDefaultWidth() {
        return msMinAnnotationSize;
    }

    protected float getDefaultHeight() {
        return msMinAnnotationSize;
    }

    protected abstract void onTouchMove(PointF point);

    protected abstract void onTouchUp();

    protected float getWidthForPlacing() {
        // A width of 0 means the model has no size yet, so the default is used instead.
        float width = mModel.getWidth();
        if (width == 0) {
            width = getDefaultWidth();
        }
        return width;
    }

    public void placeRandom() {
        float heightForPlacing = getHeightForPlacing();
        PointF randomPointForPlacing = getRandomPointForPlacing(heightForPlacing);
        this.placeAnnotation(randomPointForPlacing);
    }

    protected float getHeightForPlacing() {
        float height = mModel.getHeight();
        if (height == 0) {
            height = getDefaultHeight();
        }

        return height;
    }

    private PointF getRandomPointForPlacing(float viewHeight) {
        // Copies the shared boundaries, so shrinking them here does not change the static value.
        RectF boundaries = new RectF(AnnotationModel.getBoundaries());
        Log.d(TAG, "getRandomPointForPlacing() called with: viewHeight = [" + viewHeight + "] boundaries = [" + boundaries.toString() + "]");
        // 15% of each side is removed, so the point falls in the middle 70%. For a width of 1000,
        // x comes from nextInt(700) + 150, which gives a value from 150 to 849.
        float paddingX = boundaries.width() * RANDOM_PLACING_PADDING_FACTOR;
        float paddingY = boundaries.height() * RANDOM_PLACING_PADDING_FACTOR;
        boundaries.left += paddingX;
        boundaries.top += paddingY;
        boundaries.right -= paddingX;
        boundaries.bottom -= paddingY;
        Random random = new Random();
        // Random.nextInt throws when the bound is 0, so the shrunk width and height must each be
        // at least 1 after truncation.
        float x = random.nextInt((int) boundaries.width()) + boundaries.left;
        float y = random.nextInt((int) boundaries.height()) + boundaries.top;
        float fixedY = correctStartY(y, viewHeight, boundaries);
        return new PointF(x, fixedY);
    }

    public abstract void placeAnnotation(PointF point);

    /**
     * Hook that lets subclasses shift the start y using the shape height. The base version returns
     * y unchanged and ignores viewHeight.
     */
    protected float correctStartY(float y, float viewHeight, RectF boundaries) {
        return y;
    }

    public static void calcMinAnnotationSize(float factor) {
        // Truncates to an int, so a factor of 1.5 on a 25 px minimum gives 37. The same factor is
        // also passed on to the note and circle minimums.
        msMinAnnotationSize = (int) (MIN_ANNOTATION_SIZE * factor);
        msSizeFactor = factor;
        NoteView.calcMinNoteSize(factor);
        CircleModel.calcMinSize(factor);
    }

    public static void resetMinAnnotationSize() {
        AnnotationView.calcMinAnnotationSize(1f);
    }

    public static int getMinAnnotationSize() {
        return msMinAnnotationSize;
    }

    public void startFlickering() {
        startAnimation(mFlickeringAnimation);
    }

    public void stopFlickering() {
        mFlickeringAnimation.cancel();
        setAnimation(null);
        // The animation is cleared first, so the view ends up fully opaque.
        setAlpha(1);
    }

    public abstract AnnotationView cloneAnnotation();

    private void initFlickeringAnimation() {
        // The alpha fades from 1 to 0 in 200 ms, then reverses and repeats forever, so one full
        // blink takes 400 ms.
        mFlickeringAnimation = new AlphaAnimation(1, 0);
        mFlickeringAnimation.setDuration(FLICKERING_DURATION_MILLIS);
        mFlickeringAnimation.setFillAfter(true);
        mFlickeringAnimation.setRepeatCount(Animation.INFINITE);
        mFlickeringAnimation.setRepeatMode(Animation.REVERSE);
    }


    protected void cloneModelToView(AnnotationView annotationView) {
        AnnotationModel model = mModel.cloneModel();
        // The copy is given to the other view unfocused, so it does not appear selected.
        model.setFocused(false);
        annotationView.setModel(model);

    }

    public void setLayer(int layer) {
        mTempModel.setLayer(layer);
        mModel.setLayer(layer);
        invalidate();
    }

    public int getLayer() {
        return mModel.getLayer();
    }

    static class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private ICustomEventsCallback mEventsCallback;

        TapGestureDetector(ICustomEventsCallback eventsCallback) {
            mEventsCallback = eventsCallback;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        public boolean onDoubleTap(MotionEvent e) {
            // The callback may be null, in which case double taps are only passed to the base
            // listener.
            if (mEventsCallback != null) {
                mEventsCallback.onDoubleTap();
            }
            return super.onDoubleTap(e);
        }
    }

    public interface ICustomEventsCallback {
        void onDoubleTap();
    }

    public static class Anchor {
        public static final int RADIUS = mResources.getDimensionPixelSize(R.dimen.anchor_radius);
        public static final int INNER_RADIUS = mResources.getDimensionPixelSize(R.dimen.anchor_inner_radius);
        public PointF center = new PointF();
        public boolean isActive;
        public AnchorPositions position;

        public Anchor(AnchorPositions position) {
            this.position = position;
        }

        public Anchor cloneAnchor() {
            // Copies the position and the center, but not isActive, so the copy starts inactive.
            Anchor anchor = new Anchor(position);

            anchor.center = new PointF(center.x, center.y);
            return anchor;
        }

        public enum AnchorPositions {
            Head,
            Tail,
            TopLeft,
            TopRight,
            BottomRight,
            BottomLeft,
            Left,
            Top,
            Right,
            Bottom
        }
    }

    public interface OnStateChangedListener {
        void onChange(UndoRedoActions undoRedoAction);

        void onGainFocus();

        /**
         * When this returns true, onTouchEvent refuses new first-finger and second-finger touches
         * on this view.
         */
        boolean isAnotherAnnotationBeingDragged();
    }
}
