package com.renvevex.tinysplinej;

/**
 * Spline evaluation for the telestration curves.
 */
public final class TinySplineJ {
    public static final int ERROR_INVALID_ARGUMENT = -1;

    private TinySplineJ() {
    }

    /**
     * Evaluates the clamped B-spline of the given degree over {@code count} control points of
     * {@code dimension} floats each, at u = 0, step, 2 * step, ... (at most 1), writing one point
     * per u into {@code out} until it is full. With exactly degree + 1 control points this is the
     * Bézier curve of those points; with fewer, the degree drops to count - 1. The curve starts at
     * the first control point and ends at the last.
     *
     * @return 0, or {@link #ERROR_INVALID_ARGUMENT} when the arguments do not describe a curve
     */
    public static int createBezierCurve(int degree, int dimension, float[] controlPoints, int count, float step, float[] out) {
        if (degree < 1 || dimension < 1 || count < 1 || !(step > 0) || controlPoints == null || out == null
                || controlPoints.length < count * dimension) {
            return ERROR_INVALID_ARGUMENT;
        }
        int p = Math.min(degree, count - 1);
        // Clamped uniform knots: p + 1 zeros, the inner knots, p + 1 ones.
        float[] knots = new float[count + p + 1];
        int spans = count - p;
        for (int i = 0; i < knots.length; i++) {
            knots[i] = Math.min(1f, Math.max(0f, (float) (i - p) / spans));
        }
        float[] work = new float[(p + 1) * dimension];
        int points = out.length / dimension;
        for (int n = 0; n < points; n++) {
            float u = Math.min(1f, n * step);
            // The knot span k with knots[k] <= u < knots[k + 1]; u = 1 belongs to the last span.
            int k = p;
            while (k < count - 1 && u >= knots[k + 1]) {
                k++;
            }
            // de Boor's algorithm on the p + 1 control points that act on span k.
            System.arraycopy(controlPoints, (k - p) * dimension, work, 0, (p + 1) * dimension);
            for (int r = 1; r <= p; r++) {
                for (int j = p; j >= r; j--) {
                    int i = k - p + j;
                    float denominator = knots[i + p - r + 1] - knots[i];
                    float alpha = denominator == 0 ? 0 : (u - knots[i]) / denominator;
                    for (int d = 0; d < dimension; d++) {
                        work[j * dimension + d] = (1 - alpha) * work[(j - 1) * dimension + d] + alpha * work[j * dimension + d];
                    }
                }
            }
            System.arraycopy(work, p * dimension, out, n * dimension, dimension);
        }
        return 0;
    }
}
