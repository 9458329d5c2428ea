package com.talsatra.common.views.annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.fieldbitcommon.R;

/**
 * Abstract class that represents a drawer on a canvas used by {@link AnnotationsImageFactory},
 * all the classes that handle annotation types must extend this.
 */
public abstract class AbsAnnotationCanvasDrawer {

    /**
     * Shared by every drawer instance, so turning it on or off affects all annotation types at
     * once until it is set again.
     */
    private static boolean msDrawLayerNumber;

    /**
     * Read once when the class loads, so the application context must already be available before
     * any drawer is first used.
     */
    protected static final float DEFAULT_ANNOTATION_THICKNESS = BaseTalsaTraApplication.getContext()
                                                                                      .getResources()
                                                                                      .getDimension(R.dimen.annotations_thickness);

    /**
     * The label circle radius is the anchor radius times this, e.g. an anchor radius of 20 gives a
     * label radius of 30.
     */
    public static final float LAYER_NUMBER_BOX_SIZE_FACTOR_RELATIVE_TO_ANCHOR_SIZE = 1.5f;
    /**
     * The label is "S" followed by the 1-based layer, e.g. layer 0 shows "S1".
     */
    public static final String LAYER_LABEL_FORMAT = "S%d";

    protected int mColor;

    /**
     * The center points of all anchors to render
     */
    protected PointF[] mAnchors;
    /**
     * How thick should the annotation be when rendering the image
     */
    protected float mAnnotationThickness;
    /**
     * How thick should the annotations border be
     */
    protected float mAnnotationsBorderThickness;
    /**
     * Anchor radius when rendering
     */
    protected float mAnchorRadius;
    /**
     * Anchor's Inner circles
     */
    protected float mAnchorInnerRadius;

    protected float mLayerNumberBoxSize;

    /**
     * One Paint per drawer, reused across draws; its state is reset between the annotation pass
     * and the anchor pass.
     */
    protected Paint mPaint = new Paint();
    private int mLayer;

    /**
     * Indicate if to draw enable the layer number or not
     *
     * @param drawLayerNumber true to draw, false to otherwise
     */
    public static void setDrawLayerNumber(boolean drawLayerNumber) {
        msDrawLayerNumber = drawLayerNumber;
    }

    /**
     * Set annotation color,
     * this method does not protect itself from calling before the annotation is even loaded
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * Sets the annotation thickness to the default thickness multiplied by the given factor
     */
    public void setAnnotationThicknessFactor(float thicknessFactor) {
        // For example, a default thickness of 4 px with factor 0.5 gives 2 px.
        mAnnotationThickness = DEFAULT_ANNOTATION_THICKNESS * thicknessFactor;
    }

    public void setAnnotationThicknessSize(float mAnnotationThickness) {
        this.mAnnotationThickness = mAnnotationThickness;
    }

    /**
     * Set all the sizes that are used when rendering with {@link #drawOnCanvas(android.graphics.Canvas)}
     *
     * @param thickness      see {@link #mAnnotationThickness}
     * @param borderThnkness see {@link #mAnnotationsBorderThickness}
     * @param anchorRadius   see {@link #mAnchorRadius}
     * @param anchorInnerRadius  see {@link #mAnchorInnerRadius}
     */
    public void setThicknessSizes(float thickness, float borderThnkness,float anchorRadius, float anchorInnerRadius) {
        mAnnotationThickness = thickness;
        mAnnotationsBorderThickness = borderThnkness;
        mAnchorRadius = anchorRadius;
        // Derived here, so anchorRadius must be set through this method for the layer label to get
        // a size.
        mLayerNumberBoxSize = anchorRadius * LAYER_NUMBER_BOX_SIZE_FACTOR_RELATIVE_TO_ANCHOR_SIZE;
        mAnchorInnerRadius = anchorInnerRadius;
    }

    /**
     * The array reference is kept as given, so later changes the caller makes to it show up on the
     * next draw.
     */
    public void updateProperties(int color,int layer, PointF[] anchors) {
        this.mLayer = layer;
        this.mColor = color;
        this.mAnchors = anchors;
    }

    /**
     * draw an annotation on canvas without anchors
     *
     * @param canvas the canvas to paint on.
     */
    public final void drawOnCanvas(Canvas canvas) {
        drawOnCanvas(canvas, false);
    }

    /**
     * draw an annotation on canvas
     *
     * @param canvas       the canvas to paint on.
     * @param drawAnchors if true then also draw the anchors
     */
    public final void drawOnCanvas(Canvas canvas, boolean drawAnchors) {
        // Anti-aliasing is turned on before the subclass draws, so every annotation type is
        // smoothed.
        mPaint.setAntiAlias(true);

        this.draw(canvas, drawAnchors);

        // Clears whatever the subclass set on the shared Paint so anchors start from default
        // settings with a fill style.
        mPaint.reset();
        mPaint.setStyle(Paint.Style.FILL);
        // Anchors need both the caller's request and the subclass's consent; the layer label is
        // only drawn together with anchors.
        if (drawAnchors && shouldDrawAnchors()) {
            drawAnchors(canvas);
            if (msDrawLayerNumber) {
                drawLayerNumber(canvas);
            }
        }

    }

    private void drawLayerNumber(Canvas canvas) {
        // The box size is truncated to an int before being passed to the subclass.
        PointF location = getLayerNumberBoxLocation((int) mLayerNumberBoxSize);
        // A null location lets a subclass skip the label.
        if (location != null) {
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.WHITE);
            drawLayerNumberContainer(canvas, location);

            // The same circle is drawn twice: a white fill, then a black outline whose width is a
            // seventh of the radius, e.g. radius 14 gives a stroke of 2.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(mLayerNumberBoxSize / 7f);
            drawLayerNumberContainer(canvas, location);
            mPaint.setStyle(Paint.Style.FILL);

            // The text size equals the circle radius, so the label fits inside a circle whose
            // diameter is twice the text size.
            mPaint.setTextSize(mLayerNumberBoxSize);
            mPaint.setFakeBoldText(true);
            String layerNumberLabel = String.format(LAYER_LABEL_FORMAT, mLayer + 1);
            Rect textBounds = new Rect();
            mPaint.getTextBounds(layerNumberLabel, 0, layerNumberLabel.length(), textBounds);
            // Shifting by half the measured width and height centers the label on the location;
            // the y offset moves the baseline down.
            canvas.drawText(layerNumberLabel, location.x - textBounds.width() / 2f, location.y + textBounds.height() / 2f, mPaint);
        }
    }

    private void drawLayerNumberContainer(Canvas canvas, PointF location) {
        canvas.drawCircle(location.x, location.y, mLayerNumberBoxSize, mPaint);
    }

    private void drawAnchors(Canvas canvas) {
        // mAnchors must be set before anchors are drawn.
        for (PointF point : mAnchors) {
            this.drawAnchor(canvas, point);
        }
    }

    private void drawAnchor(Canvas canvas, PointF point) {
        mPaint.setColor(Color.BLACK);
        // Black outer disc first, then a white inner disc on top; the inner radius has to be
        // smaller than the outer one for the ring to show.
        canvas.drawCircle(point.x, point.y, mAnchorRadius, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(point.x, point.y, mAnchorInnerRadius, mPaint);
    }

    /**
     * Create the drawer item with the annotations properties
     *
     * @param canvas     maybe from screen or from a bitmap
     * @param drawAnchor true to paint anchors, false to avoid it
     */
    protected abstract void draw(Canvas canvas, boolean drawAnchor);


    /**
     * Returns the center of the layer label circle, or null to draw no label.
     */
    protected abstract PointF getLayerNumberBoxLocation(int layerNumberBoxSize);

    /**
     * return true if you want to draw the engine's anchor
     */
    protected boolean shouldDrawAnchors() {
        // Subclasses override this to suppress anchors even when the caller asks for them.
        return true;
    }
}
