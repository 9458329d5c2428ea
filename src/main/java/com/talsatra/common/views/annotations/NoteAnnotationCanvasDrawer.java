/*
 * Draws a note annotation: a see-through rounded box of wrapped text, a line from the box edge to
 * a head point, and a filled circle at an anchor point. `updateProperties` stores the geometry and
 * text. It then calls `setBoundaries`, which recomputes the shared static text size and padding
 * from the boundaries and sizes a minimum box to fit the hint. Next, `resizeRectByText` fits the
 * box to the measured text, keeps it at least that minimum size, and clamps and shifts it inside
 * the boundaries. Finally it recentres the line tail and reports the result to the listener.
 * `draw` reads these stored fields, so `updateProperties` must run first. Because the text size
 * and padding are static, a `setBoundaries` change on one instance alters how every other instance
 * measures and draws.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;

public class NoteAnnotationCanvasDrawer extends AbsAnnotationCanvasDrawer {

    /**
     * Alpha out of 255 for the box fill only; the border is drawn afterwards at 255.
     */
    private static final int BOX_ALPHA = 170;

    /**
     * Radius of the circle drawn at the anchor point; `setBaseCircleRadius` replaces it as-is.
     */
    private float mFactoredBaseCircleRadius;
    private static final String TAG = "NoteAnnotCanvasDrawer";

    private PointF mNoteLineHead;
    private PointF mNoteLineHeadAnchor;
    private PointF mNoteLineTail;
    private RectF mRect;
    private String mText;
    private boolean mIsFinal;
    private static final int TEXT_SIZE_WIDTH_SCALE = 25;                  // text size is 1/25 of boundaries width

    /**
     * Static, so shared by all instances; `setBoundaries` rewrites the text size and padding, and
     * `initScaledParams` also writes the padding.
     */
    public static float msEditBoxSize;
    public static int msNoteTextPadding;
    public static float msNoteTextSize;

    private static final int DEFAULT_BASE_CIRCLE_RADIUS = 10;
    /**
     * Resolved once when the class is initialised, so the application context and resources must
     * already be available then.
     */
    protected static final int DEFAULT_BORDER_THICKNESS = BaseTalsaTraApplication.getContext().getResources().getDimensionPixelSize(R.dimen.border_thickness);
    private static final String NOTE_HINT = ResourcesManager.getString(R.string.note_hint);
    public static final int NOTE_HINT_COLOR = ResourcesManager.getColor(R.color.note_hint);
    public static final float EDIT_BOX_SIZE = ResourcesManager.getDimensionPixelSize(R.dimen.note_default_height);
    public static final float NOTE_PADDING_FACTOR = ResourcesManager.getFloatResource(R.dimen.note_padding_factor);
    public static final int NOTE_TEXT_PADDING = ResourcesManager.getDimensionPixelSize(R.dimen.note_text_padding);

    /**
     * Area the note box must stay inside; `setBoundaries` keeps the caller's object rather than a
     * copy.
     */
    private RectF mBoundaries;

    private TextPaint mTextPaint;

    public NoteAnnotationCanvasDrawer() {
        mFactoredBaseCircleRadius = DEFAULT_BASE_CIRCLE_RADIUS;
        mBoundaries = new RectF();
        // The text paint is built from `mPaint` as it is at construction, so later changes to
        // `mPaint` do not reach it.
        mTextPaint = new TextPaint(mPaint);
    }

    @Override
    public void setAnnotationThicknessFactor(float factor) {
        super.setAnnotationThicknessFactor(factor);
        // Border width scales from the dimension resource, e.g. a 2 px border with factor 1.5
        // gives 3.
        mAnnotationsBorderThickness = DEFAULT_BORDER_THICKNESS * factor;
    }

    /**
     * Affects every instance, but the padding set here is overwritten by the next `setBoundaries`
     * change, which derives it from the boundaries instead.
     */
    public static void initScaledParams(float factor) {
        msEditBoxSize = EDIT_BOX_SIZE * factor;
        msNoteTextPadding = (int) (NOTE_TEXT_PADDING * factor);
    }

    public void setBoundaries(RectF aBoundaries) {
        // `RectF.equals` compares coordinates, so equal boundaries skip the recomputation. For a
        // 1000 x 600 area the text size becomes 40 and the padding 10, which is 1% of the larger
        // side.
        if (!mBoundaries.equals(aBoundaries)) {
            mBoundaries = aBoundaries;
            msNoteTextSize = mBoundaries.width() / TEXT_SIZE_WIDTH_SCALE;
            msNoteTextPadding = (int) (Math.max(mBoundaries.width(), mBoundaries.height()) * 0.01f);

            // Emptied first so the minimum-size step in `resizeRectIfNeeded` does not grow the
            // hint box; the result is just the hint measured around (0, 0) and clamped to the
            // boundaries.
            mDefaultRect = new RectF();
            RectF lHintRect = getAdjustTextRect(mDefaultRect, NOTE_HINT);
            mDefaultRect = resizeRectIfNeeded(lHintRect, mBoundaries);
        }
    }

    /**
     * Minimum note box size; only its width and height are read.
     */
    private RectF mDefaultRect = new RectF();

    public void updateProperties(int aColor, String aText, RectF aRect, PointF aNoteLineHead, PointF aNoteLineTail, RectF aBoundaries,
            INoteModelListener aListener) {
        setColor(aColor);
        // The anchor is the head and the note counts as final, so an empty text draws no hint
        // here.
        updateProperties(aText, aRect, aNoteLineHead, aNoteLineTail, aNoteLineHead, true, aBoundaries, aListener);
    }

    public void setBaseCircleRadius(float factor) {
        mFactoredBaseCircleRadius = factor;
    }

    /**
     * @param aBoundaries - boundary within text rect can be resized
     */
    public void updateProperties(String aText, RectF aRect, PointF aNoteLineHead, PointF aNoteLineTail, PointF aNoteLineHeadAnchor,
            boolean isFinal, RectF aBoundaries, INoteModelListener aListener) {
        // `setBoundaries` must run before `resizeRectByText`, because measuring uses the text size
        // and padding it sets.
        mText = aText;

        mRect = aRect;
        mNoteLineHead = aNoteLineHead;
        mNoteLineTail = aNoteLineTail;
        mNoteLineHeadAnchor = aNoteLineHeadAnchor;
        mIsFinal = isFinal;
        setBoundaries(aBoundaries);

        // Replaces `mRect` with a new fitted rect, so the caller's `aRect` is unchanged and the
        // listener gets the adjusted one.
        resizeRectByText(mRect, mBoundaries);

        aListener.onNoteModelUpdated(mRect);
    }

    @Override
    protected PointF getLayerNumberBoxLocation(int layerNumber) {
        // The layer number is ignored; the box always sits at the note's top-left corner.
        return new PointF(mRect.left, mRect.top);
    }

    @Override
    protected void draw(Canvas canvas, boolean isSelected) {
        drawNote(canvas, isSelected, mNoteLineHead, mNoteLineTail, mRect, mNoteLineHeadAnchor, mBoundaries);
    }

    /**
     * @param aCanvas           canvas to draw on
     * @param aIsSelected       is Note selected
     * @param aNoteLineHead     end of line to base circle
     * @param aNoteLineTail     end of line to rect
     * @param aBoundaries       boundaries in which text is located
     * @param aRect             border rect for note
     * @param aNoteLineHeadAnchor point to draw base circle
     */
    private void drawNote(Canvas aCanvas, boolean aIsSelected, PointF aNoteLineHead, PointF aNoteLineTail, RectF aRect, PointF aNoteLineHeadAnchor,
            RectF aBoundaries) {
        mPaint.setAntiAlias(true);
        mPaint.setColor(aIsSelected ? android.graphics.Color.WHITE : mColor);

        float slope;
        // When head and tail share an x, the slope is set to 90, so the computed crossing stays
        // close to the tail's x.
        if (aNoteLineHead.x - aNoteLineTail.x != 0) {
            slope = (aNoteLineHead.y - aNoteLineTail.y) / (aNoteLineHead.x - aNoteLineTail.x);
        } else {
            slope = 90;
        }
        float lNoteX = 0, lNoteY = 0;

        // Head below the box: intersect the tail-to-head line with the bottom edge at x = tail.x +
        // (bottom - tail.y) / slope, then move to the left or right edge if that x falls outside.
        // For example, tail (100,100), head (300,300) and bottom 120 give slope 1 and a crossing
        // at (120,120).
        if (aNoteLineHead.y > aRect.bottom) {
            lNoteY = aRect.bottom;
            float lScale = lNoteY - aNoteLineTail.y;
            lNoteX = lScale / slope + aNoteLineTail.x;
            if (lNoteX > aRect.right) {
                lNoteX = aRect.right;
                lScale = lNoteX - aNoteLineTail.x;
                lNoteY = lScale * slope + aNoteLineTail.y;
            } else if (lNoteX < aRect.left) {
                lNoteX = aRect.left;
                lScale = lNoteX - aNoteLineTail.x;
                lNoteY = lScale * slope + aNoteLineTail.y;
            }

        } else if (aNoteLineHead.y < aRect.top) {
            lNoteY = aRect.top;
            float lScale = lNoteY - aNoteLineTail.y;
            lNoteX = lScale / slope + aNoteLineTail.x;
            if (lNoteX > aRect.right) {
                lNoteX = aRect.right;
                lScale = lNoteX - aNoteLineTail.x;
                lNoteY = lScale * slope + aNoteLineTail.y;
            } else if (lNoteX < aRect.left) {
                lNoteX = aRect.left;
                lScale = lNoteX - aNoteLineTail.x;
                lNoteY = lScale * slope + aNoteLineTail.y;
            }
        } else {
            // Head level with the box: use the left or right edge; if the head is inside the box
            // both coordinates stay 0.
            if (aNoteLineHead.x > aRect.right) {
                lNoteX = aRect.right;
                float lScale = (lNoteX - aNoteLineTail.x);
                lNoteY = (lScale * slope) + aNoteLineTail.y;
            } else if (aNoteLineHead.x < aRect.left) {
                lNoteX = aRect.left;
                float lScale = (lNoteX - aNoteLineTail.x);
                lNoteY = (lScale * slope) + aNoteLineTail.y;
            }
        }

        //Line from edge of note box to base of annotation:
        mPaint.setStrokeWidth(mAnnotationsBorderThickness);
        // A zero coordinate is read as "no crossing found", so the line is skipped; a crossing
        // exactly on x = 0 or y = 0 is skipped too.
        if ((lNoteX != 0) && (lNoteY != 0)) {
            aCanvas.drawLine(lNoteX, lNoteY, aNoteLineHead.x, aNoteLineHead.y, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        // The circle uses `mColor` even when selected, and sits at the anchor, which may differ
        // from the head.
        aCanvas.drawCircle(aNoteLineHeadAnchor.x, aNoteLineHeadAnchor.y, mFactoredBaseCircleRadius, mPaint);

        //draw annotation:
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        // `setColor` also sets alpha, so the alpha must be applied after it.
        mPaint.setAlpha(BOX_ALPHA);
        mPaint.setStrokeWidth(mAnnotationThickness);
        // Corner radius equals the annotation thickness; the outline is drawn over the fill and
        // turns white when selected.
        aCanvas.drawRoundRect(aRect, mAnnotationThickness, mAnnotationThickness, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(aIsSelected ? android.graphics.Color.WHITE : mColor);
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(mAnnotationsBorderThickness);
        aCanvas.drawRoundRect(aRect, mAnnotationThickness, mAnnotationThickness, mPaint);

        if (aIsSelected) {
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
        }
        // Clears style, colour and stroke width, leaving only the text size, so each drawing step
        // must set what it needs.
        resetPaint();

        drawString(aCanvas, aRect, aBoundaries);

    }

    /**
     * Shows the hint in the hint colour only while the text is empty and the note is not final;
     * otherwise it draws white text. The text is centred in the width from `calculateWidth` and
     * offset by half the fixed padding from the box's top-left. `save`/`restore` keeps the
     * translation from affecting later drawing.
     */
    private void drawString(Canvas aCanvas, RectF aRect, RectF aBoundaries) {
        TextPaint textPaint = getTextPaint();
        int lWidth = calculateWidth(aRect, aBoundaries);
        StaticLayout lTextLayout;
        if (mText.isEmpty() && !mIsFinal) {
            textPaint.setColor(NOTE_HINT_COLOR);
            lTextLayout = new StaticLayout(NOTE_HINT, textPaint, lWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        } else {
            textPaint.setColor(Color.WHITE);
            lTextLayout = new StaticLayout(mText, textPaint, lWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        }

        aCanvas.save();
        aCanvas.translate(aRect.left + NOTE_TEXT_PADDING / 2f, aRect.top + NOTE_TEXT_PADDING / 2f);
        lTextLayout.draw(aCanvas);
        aCanvas.restore();
    }

    /**
     * `StaticLayout` rejects a negative width, so a too-narrow box is refitted first, which also
     * changes `mRect` and the tail. If that still fails, the width becomes 30 px per character,
     * e.g. 360 for a 12-character text.
     */
    private int calculateWidth(RectF aRect, RectF aBoundaries) {
        int lIntWidth = calcRectWidthWithPadding(aRect);

        if (lIntWidth < 0) {
            resizeRectByText(aRect, aBoundaries);
            lIntWidth = calcRectWidthWithPadding(mRect);
            if (lIntWidth < 0) {
                lIntWidth = (mText.isEmpty() ? NOTE_HINT : mText).length() * 30;
            }
        }
        return lIntWidth;
    }

    private int calcRectWidthWithPadding(RectF aRect) {
        // Truncates the width and subtracts the fixed padding, so a box narrower than that padding
        // gives a negative value.
        return (int) aRect.width() - NOTE_TEXT_PADDING;
    }

    private void resetPaint() {
        mPaint.reset();
        mPaint.setTextSize(msNoteTextSize);
    }

    public RectF getRect() {
        return mRect;
    }

    private void upDateTail() {
        // The line's tail is kept at the box centre, so `drawNote` finds the crossing from the
        // centre outwards.
        mNoteLineTail = new PointF(mRect.centerX(), mRect.centerY());
    }

    //----------------------------------------- rect work ------------------------------------------------------------------------------------

    private TextPaint getTextPaint() {
        // Reads the current static size, so the text follows the latest `setBoundaries` of any
        // instance; the colour is left as `drawString` last set it.
        mTextPaint.setTextSize(msNoteTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        return mTextPaint;
    }

    private void resizeRectByText(RectF aRect, RectF aBoundaries) {
        // Measures the text around the box centre, enforces the minimum size and boundary limits,
        // shifts the box inside the boundaries, then recentres the tail.
        RectF lTextRect = resizeRectIfNeeded(getAdjustTextRect(aRect, mText), aBoundaries);

        mRect = changeRectPointsIfNeeded(lTextRect, aBoundaries);

        upDateTail();
    }

    private RectF getAdjustTextRect(RectF aRect, String aString) {
        // Wrap limit: the boundaries width minus four scaled paddings and two fixed ones. With
        // width 1000, scaled padding 10 and fixed padding 8 this gives 944; a negative result is
        // logged and clamped to 0.
        int lWidthBoundaries = (int) mBoundaries.width() - msNoteTextPadding * 4 - NOTE_TEXT_PADDING * 2;
        if (lWidthBoundaries < 0) {
            Log.e("NoteAnnotCanvasDrawer", "getAdjustTextRect: mBoundaries.width() = " + mBoundaries.width(),
                    new IllegalArgumentException("widthBoundaries < 0"));
            lWidthBoundaries = 0;
        }
        StaticLayout lStaticLayout;
        // An empty text is measured as the hint, so an empty note keeps room for it.
        if (aString.isEmpty()) {
            lStaticLayout = new StaticLayout(NOTE_HINT, getTextPaint(), lWidthBoundaries, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        } else {
            lStaticLayout = new StaticLayout(aString, getTextPaint(), lWidthBoundaries, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        }

        int lLineCount = lStaticLayout.getLineCount();
        float lWidth = 0;
        if (lLineCount != -1) {
            // The widest laid-out line gives the box width, since the layout width is only the
            // wrap limit.
            for (int j = 0; j < lStaticLayout.getLineCount(); j++) {
                lWidth = lWidth < lStaticLayout.getLineWidth(j) ? lStaticLayout.getLineWidth(j) : lWidth;
            }
        }
        float lTextHeight = lStaticLayout.getHeight();

        // Adds the fixed padding on both sides horizontally and once vertically, centred on
        // `aRect`. A widest line of 200 and height 50 with padding 8 gives a 216 x 58 box.
        float lHalfWidth = (lWidth + NOTE_TEXT_PADDING * 2) / 2f;
        float lHalfHeight = (lTextHeight + NOTE_TEXT_PADDING) / 2f;

        float lLeft = aRect.centerX() - lHalfWidth;
        float lTop = aRect.centerY() - lHalfHeight;
        float lRight = aRect.centerX() + lHalfWidth;
        float lBottom = aRect.centerY() + lHalfHeight;

        return new RectF(lLeft, lTop, lRight, lBottom);       // lTextRect
    }

    /**
     * Mutates and returns `aRect`. It grows the box symmetrically up to the minimum size (width 80
     * against a minimum of 120 moves each side out 20). It then snaps any side that exceeds the
     * boundaries minus padding to the boundaries' inner edges.
     */
    private RectF resizeRectIfNeeded(RectF aRect, RectF aBoundaries) {
        if (aRect.width() < mDefaultRect.width()) {
            float lScale = (mDefaultRect.width() - aRect.width()) / 2;
            aRect.left = aRect.left - lScale;
            aRect.right = aRect.right + lScale;
        }

        if (aRect.height() < mDefaultRect.height()) {
            float lScale = (mDefaultRect.height() - aRect.height()) / 2;
            aRect.top = aRect.top - lScale;
            aRect.bottom = aRect.bottom + lScale;
        }

        if (aRect.width() > (aBoundaries.width() - msNoteTextPadding * 2)) {
            aRect.left = aBoundaries.left + msNoteTextPadding;
            aRect.right = aBoundaries.right - msNoteTextPadding;
        }

        if (aRect.height() > (aBoundaries.height() - msNoteTextPadding * 2)) {
            aRect.top = aBoundaries.top + msNoteTextPadding;
            aRect.bottom = aBoundaries.bottom - msNoteTextPadding;
        }

        return aRect;
    }

    private RectF changeRectPointsIfNeeded(RectF aRect, RectF aBoundaries) {
        // Shifts the box without resizing it, so it needs the size clamping above. For example,
        // boundaries left 0, padding 10 and box left -5 give a shift of 15 to the right.
        if (aRect.left < (aBoundaries.left + msNoteTextPadding)) {
            float lScale = aBoundaries.left - aRect.left + msNoteTextPadding;
            aRect.left = aRect.left + lScale;
            aRect.right = aRect.right + lScale;
        }

        if (aRect.right > (aBoundaries.right - msNoteTextPadding)) {
            float lScale = aRect.right - aBoundaries.right + msNoteTextPadding;
            aRect.left = aRect.left - lScale;
            aRect.right = aRect.right - lScale;
        }

        if (aRect.top < (aBoundaries.top + msNoteTextPadding)) {
            float lScale = aBoundaries.top - aRect.top + msNoteTextPadding;
            aRect.top = aRect.top + lScale;
            aRect.bottom = aRect.bottom + lScale;
        }

        if (aRect.bottom > (aBoundaries.bottom - msNoteTextPadding)) {
            float lScale = aRect.bottom - aBoundaries.bottom + msNoteTextPadding;
            aRect.top = aRect.top - lScale;
            aRect.bottom = aRect.bottom - lScale;
        }

        return aRect;
    }

    /**
     * Receives the final fitted rect after each `updateProperties`.
     */
    public interface INoteModelListener {

        void onNoteModelUpdated(RectF rect);
    }
}
