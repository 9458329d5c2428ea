/*
 * Text note annotation made of a rectangle plus an arrow whose head is the single anchor and whose
 * tail is reset to the rectangle center on each updateModel call. Moving shifts the rectangle and
 * the head by one shared offset, clamped to keep the head inside the boundaries. Reported width
 * and height span both the rectangle and the tail.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.PointF;
import android.graphics.RectF;

import com.talsatra.baseclient.views.annotations.AnnotationView;

public class NoteModel extends AnnotationModel {
    public RectF rect = new RectF();
    public String text = "";

    public ArrowModel arrowModel = new ArrowModel();

    @Override
    public AnnotationModel cloneModel() {
        NoteModel newModel = new NoteModel();
        newModel.cloneFrom(this);
        return newModel;
    }

    /**
     * Takes the shift from the rectangle center to the target, but if it would push the head below
     * 0 or past the boundary's right or bottom, the shift is replaced so the head lands 20 units
     * inside that edge; e.g. head.x 5 with dx -10 becomes dx 15, putting the head at x 20.
     */
    public void moveTo(PointF center) {
        float dx = center.x - centerX();
        float dy = center.y - centerY();
        if (arrowModel.head.x + dx < 0) {
            dx = 20 - arrowModel.head.x;
        } else if (arrowModel.head.x + dx > msBoundaries.right) {
            dx = msBoundaries.right - 20 - arrowModel.head.x;
        }
        if (arrowModel.head.y + dy < 0) {
            dy = 20 - arrowModel.head.y;
        } else if (arrowModel.head.y + dy > msBoundaries.bottom) {
            dy = msBoundaries.bottom - 20 - arrowModel.head.y;
        }

        // Rectangle and tail move first, then the head by the same amount, so the arrow keeps its
        // shape.
        updateModel(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
        arrowModel.moveHeadBy(dx, dy);
    }

    private float centerX() {
        return (rect.right + rect.left) / 2;
    }

    private float centerY() {
        return (rect.bottom + rect.top) / 2;
    }

    @Override
    public PointF[] getAnchors() {
        return new PointF[]{arrowModel.headAnchor.center};
    }

    @Override
    public float getWidth() {
        // Covers both the rectangle and the arrow tail on the x axis.
        return Math.max(rect.right, arrowModel.getTail().x) - Math.min(rect.left, arrowModel.getTail().x);
    }

    @Override
    public float getHeight() {
        return Math.max(rect.bottom, arrowModel.getTail().y) - Math.min(rect.top, arrowModel.getTail().y);
    }

    public void setRect(RectF newRect) {
        setRect(newRect.left, newRect.top, newRect.right, newRect.bottom);
    }

    /**
     * A note with a non-empty rect accepts the new one only if its center passes isAnchorVisible.
     * An empty note takes it unconditionally and places the arrow head below the new center by the
     * minimum annotation size.
     */
    public void setRect(float left, float top, float right, float bottom) {
        boolean isEmpty = rect.isEmpty();
        if (isAnchorVisible(0.5f * (right + left), 0.5f * (bottom + top))) {
            updateModel(left, top, right, bottom);
        }
        if (isEmpty) {
            updateModel(left, top, right, bottom);
            arrowModel.setHead(rect.centerX(), rect.centerY() + AnnotationView.getMinAnnotationSize());
        }
    }

    private void updateModel(float left, float top, float right, float bottom) {
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        arrowModel.setTail(rect.centerX(), rect.centerY());
    }

    /**
     * setRect runs first to position the tail and, for an empty note, the head;
     * arrowModel.cloneFrom runs after it, so the source arrow is applied last.
     */
    public void cloneFrom(NoteModel noteModel) {
        super.cloneFrom(noteModel);
        setRect(noteModel.rect.left, noteModel.rect.top, noteModel.rect.right, noteModel.rect.bottom);
        arrowModel.cloneFrom(noteModel.arrowModel);
        text = noteModel.text;
    }
}
