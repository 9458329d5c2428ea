/*
 * Carries one telestration point through its stages: a screen or image point first, then a world
 * point once translated, with a State recording progress.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

public class ControlPoint {
    /**
     * ADDED when built from a screen point, TRANSLATED once a world point is set, DRAWN after
     * CurveSmoother consumes it, and FAILED when translation yields null or no camera is
     * available.
     */
    enum State {
        ADDED,
        TRANSLATING,
        TRANSLATED,
        DRAWN,
        FAILED
    };

    private PointF touchPoint;
    private PointF imagePoint;
    private WorldPoint translatedPoint;
    private State state;

    public ControlPoint(PointF p)
    {
        touchPoint = p;
        state = State.ADDED;
    }

    /**
     * Starts already TRANSLATED, with no touch or image point.
     */
    public ControlPoint(WorldPoint p)
    {
        translatedPoint = p;
        state = State.TRANSLATED;
    }


    public PointF getTouchPoint() {
        return touchPoint;
    }

    public PointF getImagePoint() {
        return imagePoint;
    }

    public void setImagePoint(PointF imagePoint) {
        this.imagePoint = imagePoint;
    }

    public WorldPoint getTranslatedPoint() {
        return translatedPoint;
    }

    /**
     * A null world point only marks the point FAILED and keeps any earlier world point.
     */
    public void setTranslatedPoint(WorldPoint translatedPoint) {
        if(translatedPoint == null)
        {
            state = State.FAILED;
            return;
        }
        this.translatedPoint = translatedPoint;
        this.state = State.TRANSLATED;
    }

    public ControlPoint.State getState() {
        return state;
    }

    public void setState(ControlPoint.State state) {
        this.state = state;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + state;
    }
}
