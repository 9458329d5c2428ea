package com.talsatra.common.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

public class MatrixUtils {

    /**
     * This scratch buffer is shared by all calls, so toOriginalPoint must not run on several
     * threads at once.
     */
    private static final float[] mMatrixValues = new float[9];

    public static PointF toOriginalPoint(
        Matrix originalToTransformedMatrix, float transformedX, float transformedY) {
        // Undo the matrix translation and scale to get the point in original coordinates
        originalToTransformedMatrix.getValues(MatrixUtils.mMatrixValues);
        // Only translation and scale are inverted; skew and rotation are ignored. With scale 2 and
        // translation 10, a transformed 30 maps back to 10. A zero scale divides by zero.
        return new PointF((transformedX - mMatrixValues[Matrix.MTRANS_X]) /
            mMatrixValues[Matrix.MSCALE_X], (transformedY - mMatrixValues[Matrix.MTRANS_Y]) /
            mMatrixValues[Matrix.MSCALE_Y]);
    }
}
