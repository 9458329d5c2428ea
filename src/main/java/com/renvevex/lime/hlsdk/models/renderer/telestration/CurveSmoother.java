/*
 * Turns a curve's world-space control points into a dense 3D polyline through TinySplineJ and
 * caches it in a direct float buffer. processPoints locks the curve and asks it to translate newly
 * added points. It then grows the output buffer, re-evaluates only the tail since the previous
 * pass, has the curve build triangles, and marks the leading translated points as drawn. Every
 * evaluated control point yields 10 samples of 3 floats.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.core.android_util.UIConstants;
import com.renvevex.tinysplinej.TinySplineJ;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

class CurveSmoother
{
    /**
     * Samples per control point, so a curve of n points occupies 3 × 10 × n floats.
     */
    static final int POINT_COUNT_PER_STEP = 10;
    public static final int MIN_BSPLINE_POINT_SIZE = 4;
    /**
     * How many already processed control points are fed to the spline again on each pass, so the
     * new segment joins the old one.
     */
    private static final int PREV_CONTROL_POINT_SIZE = 5;
    /**
     * How many control points' worth of stored samples the new tail overwrites when it is spliced
     * in.
     */
    private static final int OVERLAP_CONTROL_POINTS = MIN_BSPLINE_POINT_SIZE;

    /**
     * Evaluates all points in one call. For 6 points (18 floats) it allocates 180 floats and steps
     * by 1/60. A negative TinySplineJ code becomes an exception.
     */
    static FloatBuffer createBezierCurve(float[] controlPoints) throws Exception {
        FloatBuffer points = FloatBuffer.allocate(3 * POINT_COUNT_PER_STEP * (controlPoints.length / 3));
        int err = TinySplineJ.createBezierCurve(3, 3, controlPoints, controlPoints.length / 3, 1f/(POINT_COUNT_PER_STEP*(controlPoints.length / 3)), points.array());
        if (err < 0) {
            throw new Exception("error evaluating curve: " + err);
        }
        return points;
    }

    static void processPoints(SmoothableCurve toSmooth, Rect targetRect)
    {
        if(toSmooth == null)
            return;
        // Holding the curve and then its world-point list keeps both the points and the sample
        // buffer stable while they are read and rewritten.
        synchronized (toSmooth)
        {
            ListIterator<ControlPoint> iter = toSmooth.getControlPoints().listIterator(0);

            while(iter.hasNext())
            {
                ControlPoint cp = iter.next();
                switch (cp.getState())
                {
                    // Only points still ADDED are sent for translation; points in any other state
                    // are skipped.
                    case ADDED:
                        toSmooth.putNewPointsInTargetSpace(targetRect, cp);
                        break;
                    default:
                }
            }

            synchronized (toSmooth.getWorldPoints())
            {
                // The buffer is resized first so evaluateBSpline can write past the old end.
                initScreenBuffer(toSmooth);

                evaluateBSpline(toSmooth);
                toSmooth.generateTriangles(UIConstants.INSTANCE.isScreenSmall(targetRect));
                ListIterator<ControlPoint> iter1 = toSmooth.getControlPoints().listIterator(0);

                // Mark the leading run of translated points as drawn
                while(iter1.hasNext())
                {
                    ControlPoint cp = iter1.next();
                    if(cp.getState() == ControlPoint.State.TRANSLATED)
                    {
                        cp.setState(ControlPoint.State.DRAWN);
                        continue;
                    }
                    break;
                }
            }
        }
    }

    private static ControlPoint getOldestControlPoint(LinkedList<ControlPoint> controlPoints)
    {
        if(controlPoints.size() == 0)
            return null;
        return controlPoints.getFirst();
    }

    /**
     * Allocates a native-order direct buffer of 30 floats per world point and copies the old
     * samples in, so earlier segments keep their values. If the old buffer is larger, the copy
     * overflows and the curve gets a fresh zero-filled buffer instead.
     */
    private static void initScreenBuffer(SmoothableCurve toSmooth)
    {
        int BYTES_PER_FLOAT = 4;
        int POINTS_PER_POINT = 3 * POINT_COUNT_PER_STEP; //Three coordinates for each of the points evaluated per control point.
        ByteBuffer bb = ByteBuffer.allocateDirect(BYTES_PER_FLOAT * POINTS_PER_POINT * toSmooth.getWorldPoints().size());
        bb.order(ByteOrder.nativeOrder());
        if(toSmooth.getTranslatedPointsBuffer() != null)
        {
            try
            {
                FloatBuffer fb = bb.asFloatBuffer();
                toSmooth.getTranslatedPointsBuffer().position(0);
                fb.put(toSmooth.getTranslatedPointsBuffer()).position(0);
                toSmooth.setTranslatedPointsBuffer(fb);

            }
            catch (BufferOverflowException e)
            {
                toSmooth.setTranslatedPointsBuffer(bb.asFloatBuffer());
            }
        }
        else
            toSmooth.setTranslatedPointsBuffer(bb.asFloatBuffer());
    }

    /**
     * Example with pointsIndex 10 and 13 world points: begin 5, so 8 points give 240 floats.
     * offset1 = (10−5−4)×30 = 30 and offset2 = (10−4)×30 = 180, so 210 floats fill 180..389 of the
     * 390-float buffer, and pointsIndex becomes 13. On a first pass begin equals pointsIndex 0, so
     * both offsets are 0 and the whole curve is written.
     */
    private static void evaluateBSpline(SmoothableCurve toSmooth)
    {
        int begin = toSmooth.getPointsIndex() - PREV_CONTROL_POINT_SIZE;
        if(begin < 0)
            begin = 0;

        List<WorldPoint> newControlPoints = new ArrayList<>(toSmooth.getWorldPoints().subList(begin, toSmooth.getWorldPoints().size()));

        float curvePoints[] = generateCurve(newControlPoints);
        if (curvePoints == null)
            return;

        int offset1 = ((begin != toSmooth.getPointsIndex()) ? (toSmooth.getPointsIndex() - begin - OVERLAP_CONTROL_POINTS) : 0) * POINT_COUNT_PER_STEP * 3;
        offset1 = (offset1 < 0) ? 0 : offset1;
        int offset2 = ((toSmooth.getPointsIndex() > 0) ? (toSmooth.getPointsIndex() - OVERLAP_CONTROL_POINTS) : 0) * POINT_COUNT_PER_STEP * 3;
        offset2 = (offset2 < 0) ? 0 : offset2;

        toSmooth.getTranslatedPointsBuffer().position(offset2);
        toSmooth.getTranslatedPointsBuffer().put(curvePoints, offset1, curvePoints.length - offset1).position(0);

        toSmooth.setPointsIndex(toSmooth.getWorldPoints().size());
    }

    /**
     * Packs the points as x, y, z triples and samples them at step 1/(10 × count), giving 30
     * floats per point. Returns null on a TinySplineJ error, and the caller then leaves the buffer
     * unchanged.
     */
    private static float[] generateCurve(List<WorldPoint> points)
    {
        float [] interpolationPoints = new float[points.size() * 3];

        for(int index = 0; index < points.size(); index++)
        {
            WorldPoint p = points.get(index);
            interpolationPoints[index*3 + 0] = p.x;
            interpolationPoints[index*3 + 1] = p.y;
            interpolationPoints[index*3 + 2] = p.z;
        }

        int length = interpolationPoints.length / 3;

        float[] curvePoints = new float[3 * POINT_COUNT_PER_STEP * length];
        float step = 1f/(POINT_COUNT_PER_STEP * length);
        int err = TinySplineJ.createBezierCurve(3, 3, interpolationPoints, length, step, curvePoints);
        if (err < 0)
            return null;


        return curvePoints;
    }


}
