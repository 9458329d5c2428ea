/*
 * Draws a text-label annotation on a canvas: a tinted background drawable filling a fixed 350 by
 * 100 box, with white centred text inside. The box's bottom edge is centred on a given point.
 * updateProperties must run before drawing, because it sets the colour, the shortened text and the
 * box. draw, getRect and the layer-number box position all read those values.
 */
package com.talsatra.common.views.annotations.spatial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.views.annotations.AbsAnnotationCanvasDrawer;
import com.talsatra.fieldbitcommon.R;

public class SpatialTextNodeAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    /**
     * Pixel gap between the box edge and the text, read from resources once when the class loads.
     */
    public static final int NOTE_TEXT_PADDING = ResourcesManager.getDimensionPixelSize(R.dimen.scene_node_padding_px);
    private static final float NODE_RECT_WIDTH = 350;
    private static final float NODE_RECT_HEIGHT = 100;
    private static final float NODE_TEXT_SIZE = ResourcesManager.getDimensionPixelSize(R.dimen.scene_node_text_size);

    private RectF mRect;
    private String mText;

    /**
     * Copied from the inherited paint when the object is built, so later changes to mPaint do not
     * reach it.
     */
    private TextPaint mTextPaint = new TextPaint(mPaint);

    public void updateProperties(int color, String text, PointF segmentCenter) {
        setColor(color);
        mText = correctTextWidth(text);
        // The box extends 175 px on each side of the centre x and ends at the centre y. For a
        // centre of (500, 400) it has left 325, top 300, right 675 and bottom 400.
        mRect = new RectF(
                segmentCenter.x - NODE_RECT_WIDTH / 2,
                segmentCenter.y - NODE_RECT_HEIGHT,
                segmentCenter.x + NODE_RECT_WIDTH / 2,
                segmentCenter.y
        );
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        return new PointF(mRect.left, mRect.top);
    }

    @Override
    protected void draw(Canvas canvas, boolean isTransparent) {

        // The drawable is loaded and tinted on every draw. Its bounds are the box with each edge
        // cast to int.
        Drawable spatialTextNodeBack = ResourcesManager.getResources().getDrawable(R.drawable.spatial_text_ar_node_background, null);
        spatialTextNodeBack.setTint(mColor);
        spatialTextNodeBack.setBounds((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom);
        spatialTextNodeBack.draw(canvas);
        // Clears every setting on the shared paint, then restores only the text size.
        resetPaint();

        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        TextPaint textPaint = getTextPaint();
        textPaint.setColor(Color.WHITE);
        // Wraps the text to the box width minus one padding on each side. The canvas is translated
        // so the layout starts inside the padding, then restored so the shift does not affect
        // later drawing.
        StaticLayout textLayout =
                new StaticLayout(
                        mText,
                        textPaint,
                        ((int) NODE_RECT_WIDTH - 2 * NOTE_TEXT_PADDING),
                        Layout.Alignment.ALIGN_CENTER,
                        1.0f,
                        1.0f,
                        false
                );
        canvas.save();
        canvas.translate(mRect.left + NOTE_TEXT_PADDING, mRect.top + NOTE_TEXT_PADDING);
        textLayout.draw(canvas);
        canvas.restore();
    }

    private void resetPaint() {
        mPaint.reset();
        mPaint.setTextSize(NODE_TEXT_SIZE);
    }


    public RectF getRect() {
        return mRect;
    }

    private TextPaint getTextPaint() {
        mTextPaint.setTextSize(NODE_TEXT_SIZE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        return mTextPaint;
    }

    // Cuts the text until it fits the node and appends an ellipsis
    private String correctTextWidth(String originalText) {
        // The limit is the box width minus four paddings, narrower than the width minus two
        // paddings used for wrapping in drawText.
        float maxTextLength = NODE_RECT_WIDTH - 4 * NOTE_TEXT_PADDING;
        TextPaint textPaint = getTextPaint();
        if (textPaint.measureText(originalText) <= maxTextLength) {
            return originalText;
        }
        int length = originalText.length();
        // Counts length down one character at a time until the first length characters measure
        // within the limit. The ellipsis is appended only after the loop.
        while (textPaint.measureText(originalText + "…", 0, length) > maxTextLength) {
            --length;
        }
        return originalText.substring(0, length) + "…";
    }
}
