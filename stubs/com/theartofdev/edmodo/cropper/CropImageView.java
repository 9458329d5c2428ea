/* Stand-in for com.theartofdev.edmodo:android-image-cropper, which no registry here serves: shows an
 * image fitted to the view with a crop window of a fixed aspect ratio that the user drags into place. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /**
     * Each enum holds only the value the app passes. The library's enums also have values such as
     * OFF and ON_TOUCH, OVAL, and NONE, SAMPLING, RESIZE_INSIDE and RESIZE_FIT.
     */
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    public enum RequestSizeOptions { RESIZE_EXACT }

    private final Paint mWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private Bitmap mBitmap;
    private int mAspectX;
    private int mAspectY;
    private float mPaddingRatio;
    private boolean mShowGuidelines;
    /** Crop window in bitmap pixels. */
    private final RectF mWindow = new RectF();
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        // XML attributes go only to View, where the library's view also reads its own crop
        // attributes from them.
        super(context, attrs);
        mWindowPaint.setStyle(Paint.Style.STROKE);
        mWindowPaint.setColor(Color.WHITE);
        mWindowPaint.setStrokeWidth(3f);
        mShadePaint.setColor(0x99000000);
    }

    void setOptions(int aspectX, int aspectY, float paddingRatio, boolean showGuidelines) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        mPaddingRatio = paddingRatio;
        mShowGuidelines = showGuidelines;
        resetWindow();
    }

    void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetWindow();
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The crop window, in pixels of the image.
     */
    Rect getCropRect() {
        Rect rect = new Rect();
        mWindow.round(rect);
        return rect;
    }

    /**
     * The largest window of the aspect ratio (any, when none is set) inside the image less the
     * padding, centred.
     */
    private void resetWindow() {
        if (mBitmap == null) {
            return;
        }
        float maxW = mBitmap.getWidth() * (1 - 2 * mPaddingRatio);
        float maxH = mBitmap.getHeight() * (1 - 2 * mPaddingRatio);
        float w = maxW;
        float h = maxH;
        if (mAspectX > 0 && mAspectY > 0) {
            h = w * mAspectY / mAspectX;
            if (h > maxH) {
                h = maxH;
                w = h * mAspectX / mAspectY;
            }
        }
        float left = (mBitmap.getWidth() - w) / 2f;
        float top = (mBitmap.getHeight() - h) / 2f;
        mWindow.set(left, top, left + w, top + h);
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        float dx = (getWidth() - mBitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - mBitmap.getHeight() * scale) / 2f;
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawRect(0, 0, mBitmap.getWidth(), mWindow.top, mShadePaint);
        canvas.drawRect(0, mWindow.bottom, mBitmap.getWidth(), mBitmap.getHeight(), mShadePaint);
        canvas.drawRect(0, mWindow.top, mWindow.left, mWindow.bottom, mShadePaint);
        canvas.drawRect(mWindow.right, mWindow.top, mBitmap.getWidth(), mWindow.bottom, mShadePaint);
        mWindowPaint.setStrokeWidth(3f / scale);
        canvas.drawRect(mWindow, mWindowPaint);
        if (mShowGuidelines) {
            for (int i = 1; i < 3; i++) {
                float x = mWindow.left + mWindow.width() * i / 3f;
                float y = mWindow.top + mWindow.height() * i / 3f;
                canvas.drawLine(x, mWindow.top, x, mWindow.bottom, mWindowPaint);
                canvas.drawLine(mWindow.left, y, mWindow.right, y, mWindowPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Dragging moves the crop window, kept inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || getWidth() == 0) {
            return false;
        }
        // The window can only be moved, never resized or zoomed, unlike the library's view, whose
        // window edges and corners can be dragged.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = scale();
            float moveX = (event.getX() - mLastX) / scale;
            float moveY = (event.getY() - mLastY) / scale;
            moveX = Math.max(-mWindow.left, Math.min(mBitmap.getWidth() - mWindow.right, moveX));
            moveY = Math.max(-mWindow.top, Math.min(mBitmap.getHeight() - mWindow.bottom, moveY));
            mWindow.offset(moveX, moveY);
            invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
