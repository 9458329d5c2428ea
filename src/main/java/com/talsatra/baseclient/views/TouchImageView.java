package com.talsatra.baseclient.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView that fits its image to the view and lets the user pinch-zoom (1x to {@link #MAX_ZOOM}) and
 * drag it. Listeners hear of every change of the image matrix and of the zoom; a dirty flag tells
 * whether the image itself was changed.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnImageChangedListener {
        void onMatrixChanged(Matrix newMatrix);

        void onTouched();
    }

    public interface onZoomChangedListener {
        void onZoomChanged(float zoomScale);
    }

    static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final List<onZoomChangedListener> mZoomChangedListeners = new ArrayList<>();
    private ScaleGestureDetector mScaleDetector;
    private OnImageChangedListener mOnImageChangedListener;
    private float mZoom = 1f;
    private boolean mZoomable = true;
    private boolean mDirty;
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnImageChangedListener(OnImageChangedListener onImageChangedListener) {
        mOnImageChangedListener = onImageChangedListener;
    }

    public void addOnZoomChangedListener(onZoomChangedListener listener) {
        mZoomChangedListeners.add(listener);
    }

    public void removeAllZoomChangeListener() {
        mZoomChangedListeners.clear();
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public boolean isImageDirty() {
        return mDirty;
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    /**
     * A copy of the matrix that maps image coordinates to view coordinates.
     */
    public Matrix getTheMatrix() {
        return new Matrix(mMatrix);
    }

    /**
     * Sets the zoom (clamped to 1x..{@link #MAX_ZOOM}) around the view's centre, starting from the fitted image.
     */
    public void setZoom(float zoom) {
        fitImage();
        mZoom = 1f;
        zoomBy(zoom, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mMatrix != null) { // null while the super constructor sets an image from XML
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mOnImageChangedListener != null) {
            mOnImageChangedListener.onTouched();
        }
        if (!mZoomable) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        mMatrix.postScale(newZoom / mZoom, newZoom / mZoom, focusX, focusY);
        mZoom = newZoom;
        applyMatrix();
        for (onZoomChangedListener listener : mZoomChangedListeners) {
            listener.onZoomChanged(mZoom);
        }
    }

    /**
     * Scales the image to fit the view and centres it, as at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        mMatrix.reset();
        mZoom = 1f;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        applyMatrix();
    }

    /**
     * Keeps the image from being dragged off the view, then shows the matrix and tells the listener.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            mMatrix.getValues(values);
            float imageW = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            float imageH = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            mMatrix.postTranslate(clampShift(values[Matrix.MTRANS_X], imageW, getWidth()),
                    clampShift(values[Matrix.MTRANS_Y], imageH, getHeight()));
        }
        setImageMatrix(mMatrix);
        if (mOnImageChangedListener != null) {
            mOnImageChangedListener.onMatrixChanged(getTheMatrix());
        }
    }

    /**
     * The shift that brings an image edge back to the view edge: an image wider than the view may not
     * leave a gap at either side; a narrower one stays centred.
     */
    private static float clampShift(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return trans + imageSize < viewSize ? viewSize - (trans + imageSize) : 0;
    }
}
