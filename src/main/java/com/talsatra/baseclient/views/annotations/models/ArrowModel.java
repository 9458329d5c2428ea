/*
 * Models an arrow as two points, tail and head, each mirrored by an anchor. Every setter moves a
 * point and its anchor together, and silently ignores the change when neither end would pass the
 * visibility test. Size and centre come from the bounding box of the two points.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.PointF;

import com.talsatra.baseclient.views.annotations.AnnotationView.Anchor;

public class ArrowModel extends AnnotationModel {

    public Anchor tailAnchor = new Anchor(Anchor.AnchorPositions.Tail);
    public Anchor headAnchor = new Anchor(Anchor.AnchorPositions.Head);
    public PointF tail = new PointF();
    public PointF head = new PointF();

    public void moveHeadBy(float dx, float dy) {
        setHead(head.x + dx, head.y + dy);
    }

    /**
     * Shifts both ends by the offset from the current midpoint in one checked step: tail (0,0) and
     * head (10,4) moved to (20,20) shift by (15,18), giving tail (15,18) and head (25,22).
     */
    public void moveTo(PointF center) {
        float shiftX = center.x - centerX();
        float shiftY = center.y - centerY();
        setHeadAndTail(head.x + shiftX, head.y + shiftY, tail.x + shiftX, tail.y + shiftY);
    }

    private float centerX() {
        return (Math.max(tail.x, head.x) + Math.min(tail.x, head.x)) / 2;
    }

    private float centerY() {
        return (Math.max(tail.y, head.y) + Math.min(tail.y, head.y)) / 2;
    }

    public float getWidth() {
        return Math.max(tail.x, head.x) - Math.min(tail.x, head.x);
    }

    public float getHeight() {
        return Math.max(tail.y, head.y) - Math.min(tail.y, head.y);
    }

    public void setTail(PointF center) {
        setTail(center.x, center.y);
    }

    public void setTail(float x, float y) {
        // The other end is read from the head anchor, which the setters keep equal to head.
        if (atLeastOneAnchorVisible(x, y, headAnchor.center.x, headAnchor.center.y)) {
            tail.set(x, y);
            tailAnchor.center.set(tail);
        }
    }

    public void setHead(PointF center) {
        setHead(center.x, center.y);
    }

    public void setHead(float x, float y) {
        if (atLeastOneAnchorVisible(tailAnchor.center.x, tailAnchor.center.y, x, y)) {
            head.set(x, y);
            headAnchor.center.set(head);
        }
    }

    public void setHeadAndTail(float headX, float headY, float tailX, float tailY) {
        if (atLeastOneAnchorVisible(tailX, tailY, headX, headY)){
            tail.set(tailX, tailY);
            head.set(headX, headY);
            tailAnchor.center.set(tail);
            headAnchor.center.set(head);
        }
    }

    private boolean atLeastOneAnchorVisible(float tailX, float tailY, float headX, float headY) {
        if (msBoundaries.isEmpty()) return true;

        return (isAnchorVisible(tailX, tailY) ||
                isAnchorVisible(headX, headY));
    }

    /**
     * Euclidean distance between the ends, so (0,0) to (3,4) gives 5.
     */
    public double getLength() {
        return Math.sqrt(Math.pow((head.x - tail.x), 2) + Math.pow((head.y - tail.y), 2));
    }

    /**
     * Live point: changing it directly leaves tailAnchor where it was.
     */
    public PointF getTail() {
        return tail;
    }

    public PointF getHead() {

        return head;
    }

    /**
     * The anchors are cloned first, so the checks in setTail and setHead see the source's other
     * end. Each end is then set and checked on its own.
     */
    public void cloneFrom(ArrowModel arrow) {
        super.cloneFrom(arrow);
        tailAnchor = arrow.tailAnchor.cloneAnchor();
        headAnchor = arrow.headAnchor.cloneAnchor();
        setTail(arrow.tail.x, arrow.tail.y);
        setHead(arrow.head.x, arrow.head.y);

    }

    @Override
    public AnnotationModel cloneModel() {
        ArrowModel clone = new ArrowModel();
        clone.cloneFrom(this);
        return clone;
    }

    @Override
    public PointF[] getAnchors() {
        return new PointF[]{headAnchor.center, tailAnchor.center};
    }
}
