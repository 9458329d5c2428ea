package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Touch points are kept as control points. CurveSmoother turns them into screen points, and those
 * are drawn as a triangle strip two vertices wide.
 */
public class TelestrationDrawableCurve extends TelestrationDrawable implements SmoothableCurve {
    private CopyOnWriteArrayList<ControlPoint> controlPoints = new CopyOnWriteArrayList<>();
    private float lineWidthTransformScale = 1.0f;

    private final List<WorldPoint> worldPoints = new ArrayList<>();

    // Stores the points in the format of [x, y, z][x, y, z]...
    private FloatBuffer mScreenPointsBuffer = null;
    private FloatBuffer mTrianglePointsBuffer = null;
    private ShortBuffer mTriangleIndexesBuffer = null;
    private int mTriangleCount = 0;

    /**
     * Starts true so the first render builds the geometry.
     */
    private volatile boolean mNeedsUpdate = true;

    /**
     * Full line width in pixels, read once at construction.
     */
    private int mLineWidth = HLGssVideoManager.INSTANCE.getContext().getResources().getDimensionPixelSize(R.dimen.telestration_line_width);

    private int pointsIndex = 0;

    private float[] transformMatrix;

    public TelestrationDrawableCurve(String _owner, String _uid, final List<PointF> modelPoints, int zIndex, String color) {
        super(_owner, _uid, zIndex, color);
        mDrawableType = TelestrationType.CURVES;

        createCurve(modelPoints);

        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @Override
    public void setOpenGLZIndex(float z) {
        // Call parent.
        super.setOpenGLZIndex(z);

        // Mark that this needs to be updated since the Z-Index will be factored with the points.
        mNeedsUpdate = true;
    }

    /**
     * Setting mInitialized here means the next setupGL keeps worldPoints and the control point
     * states as they are.
     */
    @Override
    public void setup() {
        super.setup();

        // Track that this is initialized.
        mScreenPointsBuffer = null;
        mNeedsUpdate = true;
        mInitialized = true;
        pointsIndex = 0;
    }

    @Override
    public void setScale(float scale) {
        if (lineWidthTransformScale != scale) {
            lineWidthTransformScale = scale;
            mNeedsUpdate = true;
        }
    }

    @Override
    public void tearDown() {
        // Reset initialized status.
        mInitialized = false;
    }

    private void createCurve(final List<PointF> modelPoints) {
        addPoints(modelPoints);
    }

    /**
     * Points are appended, not replaced. An empty list changes nothing.
     */
    public synchronized void addPoints(final List<PointF> modelPoints) {
        Timber.v("addPoints: %s", modelPoints.size());
        if (CollectionUtils.isEmpty(modelPoints)) {
            return;
        }

        for (PointF p : modelPoints) {
            ControlPoint newPoint = new ControlPoint(p);
            controlPoints.add(newPoint);
        }

        setNeedsUpdate(true);
    }

    @Override
    public synchronized void render(Shader shader, Rect screenView) {
        // This runs before the size check so that a reset after resume or tearDown happens even
        // when too few points exist.
        setupGL();

        // Guard early for size and existence of points.
        if (controlPoints.size() < 4) {
            return;
        }

        // Update if needed.
        if (mNeedsUpdate) {
            // Generate the render points.
            CurveSmoother.processPoints(this, screenView);

            // Once we render, the the state is clean again.
            setNeedsUpdate(false);
        }

        if (worldPoints.size() < 4) {
            return;
        }

        // Render.
        renderTriangles(shader, screenView);
    }

    @Override
    public void setupGL() {
        // First time setup?
        if (!mInitialized) {
            // First render after creation, resume or tearDown: every control point goes back to
            // ADDED so the smoother converts all of them again.
            setPointsIndex(0);

            worldPoints.clear();

            // Let's reset all of the control points.
            StreamSupport.stream(controlPoints).forEach(p -> p.setState(ControlPoint.State.ADDED));

            // Next update consumes all of the new points.
            setNeedsUpdate(true);
        }

        super.setupGL();
    }

    @Override
    public void resume() {
        super.resume();

        // This forces the next render to rebuild the world points from the control points.
        mInitialized = false;
    }

    @Override
    public void pause() {
        super.pause();
    }

    private void renderTriangles(Shader shader, Rect screenView) {
        // Enable Depth Test
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        final int position = shader.getAttribLocation("position");
        final int color = shader.getUniformLocation("color");

        GLES30.glUniform3fv(color, 1, mColor);
        GLES30.glVertexAttribPointer(position, 3, GLES30.GL_FLOAT, false, 0, mTrianglePointsBuffer);
        GLES30.glEnableVertexAttribArray(position);
        // mTriangleCount counts strip vertices (two per added center), not triangles.
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, mTriangleCount, GLES30.GL_UNSIGNED_SHORT, mTriangleIndexesBuffer);
        GLES30.glDisableVertexAttribArray(position);

        // Cleanup
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    @Override
    public void generateTriangles(boolean screenIsSmall) {
        // Each pair of points will generate 1 segment of the line.  Each point will have a left and a right
        // point for the ends of the line.  So it still generates 2 triangles, but only 1 point in the list.
        int pointCount = worldPoints.size();

        // Init the buffers.
        mTriangleCount = 0;
        // Each world point gives up to 10 samples. Each sample adds 2 vertices of 3 floats (24
        // bytes) and 2 indices (4 bytes), so 480 and 80 bytes per point leave room for twice that.
        mTrianglePointsBuffer = ByteBuffer.allocateDirect(pointCount * 480).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleIndexesBuffer = ByteBuffer.allocateDirect(pointCount * 80).order(ByteOrder.nativeOrder()).asShortBuffer();
        resetBufferPosition();

        // Half the width goes on each side of the center line, e.g. mLineWidth 8 at scale 1 gives
        // 4 per side, and 2 on a small screen.
        float desiredLineWidth = (mLineWidth / 2f) * lineWidthTransformScale;

        // Small screens get the line drawn at half width.
        if (screenIsSmall) {
            desiredLineWidth = desiredLineWidth / 2.0f;
        }

        // Walk the smoothed points, looking at each point and the one after it.
        for (int i = 0; i < pointCount * 10; ++i) {
            float[] currentPoint = getPointFromScreenPointsBuffer();

            // The last point has no successor, so it starts no segment.
            if (i != (pointCount * 10) - 1) {
                // Get the next point.  It will be the first point of the rectangle.
                float[] nextPoint = getPointFromScreenPointsBuffer();

                // Step back 3 floats so the next point is read again as the current one.
                ((Buffer) mScreenPointsBuffer).position(mScreenPointsBuffer.position() - 3);

                // If the two are the same, skip.
                if ((currentPoint[0] == nextPoint[0]) && (currentPoint[1] == nextPoint[1])) {
                    continue;
                }

                // Need to find the slope between them, rotate 90 degrees and draw rectangle.
                double theta = Math.atan2(
                        (nextPoint[1] - currentPoint[1]),
                        (nextPoint[0] - currentPoint[0])
                );

                // First triangle, start outside.
                if (mTriangleCount == 0) {
                    addTrianglePoints(currentPoint, theta, desiredLineWidth);
                }
                addTrianglePoints(nextPoint, theta, desiredLineWidth);
            }
        }

        // Cleanup
        resetBufferPosition();
    }

    @Override
    public void putNewPointsInTargetSpace(final android.graphics.Rect screenView, ControlPoint controlPoint) {
        // Set it to translating.
        controlPoint.setState(ControlPoint.State.TRANSLATING);

        // Convert the point.
        PointF screenPointNative = TelestrationUtil.pointToScreenCoordinates(controlPoint.getTouchPoint(), screenView);

        // Create the new translated point.
        controlPoint.setTranslatedPoint(new WorldPoint(screenPointNative.x, screenPointNative.y, openGLZIndex));
        controlPoint.setState(ControlPoint.State.TRANSLATED);

        // Add this new one.
        synchronized (worldPoints) {
            worldPoints.add(controlPoint.getTranslatedPoint());
        }
    }

    @Override
    public int getPointsIndex() {
        return pointsIndex;
    }

    @Override
    public void setPointsIndex(int index) {
        pointsIndex = index;
    }

    private void resetBufferPosition() {
        ((Buffer) mTrianglePointsBuffer).position(0);
        ((Buffer) mTriangleIndexesBuffer).position(0);
        ((Buffer) mScreenPointsBuffer).position(0);
    }

    private float[] getPointFromScreenPointsBuffer() {
        float x = mScreenPointsBuffer.get();
        float y = mScreenPointsBuffer.get();
        float z = mScreenPointsBuffer.get();

        return (new float[] { x, y, z });
    }

    private void addTrianglePoints(float[] center, double theta, float width) {
        // The offset (-sin, cos) * width is perpendicular to the direction. For example, theta 0
        // (heading +x) with width 4 puts a at y + 4 and b at y - 4.
        float negThetaX = (float) (width * Math.sin(theta));
        float posThetaY = (float) (width * Math.cos(theta));

        // Find the edge points.
        float[] a = new float[] { center[0] - negThetaX, center[1] + posThetaY, center[2] };
        float[] b = new float[] { center[0] + negThetaX, center[1] - posThetaY, center[2] };

        mTrianglePointsBuffer.put(a);
        mTrianglePointsBuffer.put(b);

        // Indices run in order, so each new pair forms two triangles with the previous pair.
        mTriangleIndexesBuffer.put((short)mTriangleCount);
        mTriangleIndexesBuffer.put((short)(mTriangleCount + 1));

        mTriangleCount += 2;
    }

    // Getters and Setters for SmoothableCurve
    @Override
    public FloatBuffer getTranslatedPointsBuffer() { return mScreenPointsBuffer; }

    @Override
    public void setTranslatedPointsBuffer(FloatBuffer points) { mScreenPointsBuffer = points; }

    @Override
    public CopyOnWriteArrayList<ControlPoint> getControlPoints() { return controlPoints; }

    @Override
    public List<WorldPoint> getWorldPoints() { return worldPoints; }

    @Override
    public boolean isNeedsUpdate()  { return mNeedsUpdate; }

    @Override
    public void setNeedsUpdate(boolean update) { mNeedsUpdate = update; }

    /**
     * Positions are compared by count only: when the count differs, all points are rebuilt from
     * curvePoints. The method returns true if anything changed.
     */
    public boolean update(final List<PointF> curvePoints, int newZIndex, String newColor) {
        boolean needsUpdate = false;

        // Positions.
        if (curvePoints.size() != worldPoints.size()) {
            // The point count changed, so clear the world points of this curve and convert all of the new points.
            ArrayList<PointF> tmpPoints = new ArrayList<>(curvePoints);
            worldPoints.clear();
            controlPoints.clear();
            addPoints(tmpPoints);
            needsUpdate = true;
        }

        // Index.
        if (gssZIndex != newZIndex) {
            setGssZIndex(newZIndex);
            needsUpdate = true;
        }

        // Colors.
        if (!TextUtils.equals(newColor, mHexColor)) {
            setColorHex(newColor);
            needsUpdate = true;
        }

        // Now update.
        if ((!mNeedsUpdate) && (needsUpdate)) {
            mNeedsUpdate = true;
        }

        // Return if we'll be updating.
        return (needsUpdate);
    }
}
