package com.renvevex.tinysplinej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TinySplineJTest {

    /** Four points: the cubic Bezier, sampled as CurveSmoother asks (10 points per control point). */
    @Test
    public void fourControlPointsGiveTheirCubicBezier() {
        float[] control = {0, 0, 0, 1, 2, 0, 3, 2, 0, 4, 0, 1};
        float[] out = new float[3 * 40];

        assertEquals(0, TinySplineJ.createBezierCurve(3, 3, control, 4, 1f / 40, out));

        assertArrayEquals(new float[] {0, 0, 0}, java.util.Arrays.copyOfRange(out, 0, 3), 1e-6f);
        // B(1/2) = (P0 + 3 P1 + 3 P2 + P3) / 8
        assertArrayEquals(new float[] {2, 1.5f, 0.125f}, java.util.Arrays.copyOfRange(out, 60, 63), 1e-5f);
    }

    /** More points join into one smooth curve that still ends on the last point; fewer lower the degree. */
    @Test
    public void longerAndShorterInputsAndBadArguments() {
        float[] control = {0, 0, 0, 1, 1, 0, 2, 0, 0, 3, 1, 0, 4, 0, 0, 5, 1, 0};
        float[] out = new float[3 * 11];
        TinySplineJ.createBezierCurve(3, 3, control, 6, 0.1f, out);
        assertArrayEquals(new float[] {5, 1, 0}, java.util.Arrays.copyOfRange(out, 30, 33), 1e-5f);

        float[] line = new float[3 * 3];
        TinySplineJ.createBezierCurve(3, 3, new float[] {0, 0, 0, 2, 4, 6}, 2, 0.5f, line);
        assertArrayEquals(new float[] {0, 0, 0, 1, 2, 3, 2, 4, 6}, line, 1e-6f);

        assertEquals(TinySplineJ.ERROR_INVALID_ARGUMENT, TinySplineJ.createBezierCurve(3, 3, new float[3], 2, 0.5f, line));
    }
}
