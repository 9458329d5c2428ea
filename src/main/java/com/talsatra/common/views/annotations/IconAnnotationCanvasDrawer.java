/*
 * Draws an image annotation: a bitmap scaled to the stored rectangle's width and rotated about the
 * rectangle's center. When no bitmap is set, it draws a translucent placeholder box with a white
 * question mark instead. updateProperties sets the bitmap, rectangle and rotation together and
 * derives the scale, while clear drops only the bitmap, which switches later draws to the
 * placeholder. When selected, a white outline of the rectangle is added, rotated by the Z
 * component only and only for a real bitmap.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.talsatra.common.entities.Rotation;
import com.talsatra.common.utils.CanvasUtils;

public class IconAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    private static final String LOG_TAG = IconAnnotationCanvasDrawer.class.getSimpleName();

    private static final String MOCK_ICON_TEXT = "?";
    /**
     * Alpha, out of 255, used for every part of the placeholder.
     */
    private static final int MOCK_ICON_ALPHA = 114;

    private Bitmap mIcon;
    private RectF mRect;
    private float mScale;

    private Rotation mRotation;

    public void clear() {
        mIcon = null;
    }

    public void updateProperties(Bitmap icon, RectF rect, Rotation rotation) {
        mIcon = icon;
        mRect = rect;
        // The scale maps the bitmap width onto the rect width, e.g. a rect 200 wide and an icon 50
        // wide give 4. The same factor applies vertically, so the drawn height follows the
        // bitmap's aspect ratio, not the rect's.
        mScale = icon == null ? 1 : (mRect.right - mRect.left) / mIcon.getWidth();
        mRotation = rotation;
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        return CanvasUtils.getRotatedPoint(new PointF(mRect.left - layerNumber, mRect.top - layerNumber), mRotation.getZ(),
                mRect.centerX(), mRect.centerY());
    }

    @Override
    protected void draw(Canvas canvas, boolean isSelected) {
        drawIconAnnotation(canvas, isSelected, mRect);
    }

    private void drawIconAnnotation(Canvas canvas, boolean isSelected, RectF rect) {
        if (!isMock()) {
            canvas.save();
            CanvasUtils.rotateCanvas(canvas, mRotation, rect.centerX(), rect.centerY());
            // Scaling about the rect's top-left corner keeps the bitmap anchored there while it
            // grows or shrinks.
            canvas.scale(mScale, mScale, rect.left, rect.top);
            canvas.drawBitmap(mIcon, rect.left, rect.top, mPaint);
            canvas.restore();
        } else {
            Log.d(LOG_TAG, "draw() Image not found! drawing mock");

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            // Alpha is set after setColor because setColor replaces the alpha with the color's
            // own.
            mPaint.setAlpha(MOCK_ICON_ALPHA);
            canvas.drawRect(rect, mPaint);

            mPaint.setColor(Color.WHITE);
            mPaint.setFakeBoldText(true);
            mPaint.setTextSize(rect.width() / 4);
            Rect textBounds = new Rect();
            mPaint.getTextBounds(MOCK_ICON_TEXT, 0, MOCK_ICON_TEXT.length(), textBounds);
            mPaint.setAlpha(MOCK_ICON_ALPHA);
            // drawText takes the baseline as y, so subtracting the text bounds' exact center puts
            // the glyph's visual center on the rect's center.
            canvas.drawText(MOCK_ICON_TEXT, (rect.left + rect.right) / 2.0f - textBounds.exactCenterX(), (rect.top + rect.bottom) / 2.0f - textBounds.exactCenterY(), mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mAnnotationThickness);
            mPaint.setAlpha(MOCK_ICON_ALPHA);
            canvas.drawRect(rect, mPaint);
        }

        if (isSelected) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mAnnotationThickness);
            drawFocusedOutline(canvas, rect);
        }
    }

    private void drawFocusedOutline(Canvas canvas, RectF r) {
        if (!isMock()) {
            canvas.save();
            canvas.rotate(mRotation.getZ(), r.centerX(), r.centerY());
        }
        canvas.drawRect(r, mPaint);
        if (!isMock()) {
            canvas.restore();
        }
    }

    private boolean isMock() {
        return mIcon == null;
    }
}
