/*
 * What CurveSmoother needs from a drawable curve: its control points, translated world points and
 * sample buffer, a processed-points index for incremental evaluation, and a hook to build
 * triangles.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

interface SmoothableCurve
{
    FloatBuffer getTranslatedPointsBuffer();
    List<WorldPoint> getWorldPoints();
    void putNewPointsInTargetSpace(Rect screenBound, ControlPoint cp);
    CopyOnWriteArrayList<ControlPoint> getControlPoints();
    int getPointsIndex();
    void setPointsIndex(int index);
    void generateTriangles(boolean isThin);
    boolean isNeedsUpdate();
    void setNeedsUpdate(boolean needsUpdate);
    void setTranslatedPointsBuffer(FloatBuffer tranlatedPointsBuffer);
}
