package com.renvevex.lime.hlsdk.models.renderer.telestration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

/** Telestration curves smoothed through TinySplineJ, ten points per control point. */
public class CurveSmootherTest {

    @Test
    public void fourControlPointsGiveTheirCubicBezier() throws Exception {
        float[] out = CurveSmoother.createBezierCurve(new float[] {0, 0, 0, 1, 2, 0, 3, 2, 0, 4, 0, 1}).array();

        assertEquals(3 * 40, out.length);
        assertArrayEquals(new float[] {0, 0, 0}, Arrays.copyOfRange(out, 0, 3), 1e-6f);
        // B(1/2) = (P0 + 3 P1 + 3 P2 + P3) / 8
        assertArrayEquals(new float[] {2, 1.5f, 0.125f}, Arrays.copyOfRange(out, 60, 63), 1e-5f);
    }

    /** Two points lower the degree to the line between them; less than one whole point is an error. */
    @Test
    public void fewerPointsLowerTheDegreeAndNoWholePointIsAnError() throws Exception {
        float[] line = CurveSmoother.createBezierCurve(new float[] {0, 0, 0, 2, 4, 6}).array();
        assertArrayEquals(new float[] {1, 2, 3}, Arrays.copyOfRange(line, 30, 33), 1e-6f);

        try {
            CurveSmoother.createBezierCurve(new float[] {1, 2});
            fail("no curve from less than one point");
        } catch (Exception expected) {
        }
    }
}
