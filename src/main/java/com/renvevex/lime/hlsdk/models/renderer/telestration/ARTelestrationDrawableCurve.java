/*
 * Turns a telestration stroke into a thin triangular tube in AR world space and keeps it in step
 * with remote peers. Touch points arrive as control points and are mapped to camera image
 * coordinates. They are then ray-cast, on a background camera task, onto a plane found by hit test
 * (or onto a virtual plane) to become world points; remote strokes instead send normalized image
 * points out. From a midpoint-filled buffer supplied through the SmoothableCurve methods,
 * generateTriangles builds three-vertex rings and connecting indices under the write lock, and
 * render draws them under the read lock. update replaces points, color and correction matrix from
 * a received ARCurve, and the needs-update flag marks when the mesh is stale.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.SizeF;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawableCurve extends ARTelestration implements SmoothableCurve {

    /**
     * Vertices in each ring around a curve point; the two byte sizes below and the literal 3 in
     * buildRoundLineVertices are derived from it and must change with it.
     */
    private static final int RL_VERTICES_PER_POINT = 3;
    /**
     * Diameter of the tube in world units; rlRadius starts at half of it, 0.002.
     */
    private static final float DEFAULT_LINE_WIDTH = .004f;
    /**
     * 3 vertices × 4 floats × 4 bytes = 48 bytes of vertex data per ring.
     */
    private static final int RL_VERTEX_BYTES_PER_POINT = 48;
    /**
     * Every edge of the previous ring is joined to every edge of the current one: 3 × 3 edge pairs
     * × 6 indices × 2 bytes = 108 bytes per ring.
     */
    private static final int RL_INDEX_BYTES_PER_POINT = 108;

    private int pointsIndex;   //which midPoint from which to begin looking for more triangles (for smooth curves)
    private float rlRadius = DEFAULT_LINE_WIDTH / 2;

    /**
     * Copy-on-write, so the list can be iterated while other threads append touches.
     */
    private CopyOnWriteArrayList<ControlPoint> controlPoints = new CopyOnWriteArrayList<>();
    /**
     * Read three floats per point by buildInterpolatedRoundLine, so it must be set through
     * setTranslatedPointsBuffer before triangles are generated; volatile so a replaced buffer is
     * seen by the building thread.
     */
    private volatile FloatBuffer mScreenPointsBuffer = null; // the raw buffer for draw operations (has midPoints)
    /**
     * Raised by every point or color change and exposed through isNeedsUpdate.
     */
    private boolean mNeedsUpdate = false;

    /**
     * Initial points are stored before the lock session is assigned, and addWorldPoints never
     * queues changes, so they are not sent as appends.
     */
    public ARTelestrationDrawableCurve(String orderUid, String senderId, List<WorldPoint> points, int color, String colorHex, TelestrationLockSession telestrationLockSession, boolean isClosedCurve) {
        super(orderUid, senderId, color, colorHex, isClosedCurve);
        if (points != null) {
            addWorldPoints(points);
        }
        // With a null session the curve stays local: addWorldPoint then skips queuing changes.
        this.lockSession = telestrationLockSession;
        this.mDrawableType = TelestrationType.AR_CURVES;
    }

    public ARTelestrationDrawableCurve(String orderUid, String senderId, int color, String colorHex) {
        this(orderUid, senderId, null, color, colorHex);
    }

    public ARTelestrationDrawableCurve(String orderUid, String senderId, List<WorldPoint> points, int color, String colorHex) {
        this(orderUid, senderId, points, color, colorHex, null, false);
    }

    /**
     * Wraps each touch as a new ControlPoint and marks the curve dirty once for the whole batch;
     * no placement into world space happens here.
     */
    public void addPoints(List<PointF> touchPoints) {
        synchronized (this) {
            for (PointF touch : touchPoints) {
                controlPoints.add(new ControlPoint(touch));
            }
            setNeedsUpdate(true);
        }
    }

    public void addControlPoint(ControlPoint point) {
        if (point == null) return;
        synchronized (this) {
            controlPoints.add(point);
            setNeedsUpdate(true);
        }
    }

    /**
     * Appends the point and, only when a lock session exists, queues a matching append change
     * before flagging a rebuild.
     */
    public void addWorldPoint(WorldPoint point) {
        synchronized (this) {
            worldPoints.add(point);
            if (lockSession != null) {
                updatePointsOnGss(point);
            }
            setNeedsUpdate(true);
        }
    }

    /**
     * Sends the whole point list at once, straight through the communicator rather than the lock
     * session. All coordinates are flattened into one inner list, so two points give one list of
     * six doubles x1, y1, z1, x2, y2, z2.
     */
    private void updateAllWorldPointsOnGSS() {
        List<Double> coordinateArray = new ArrayList<>();
        for (WorldPoint point : worldPoints) {
            coordinateArray.add((double) point.x);
            coordinateArray.add((double) point.y);
            coordinateArray.add((double) point.z);
        }
        List<List<Double>> pointArray = new ArrayList<>();
        pointArray.add(coordinateArray);
        HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendTelestrationMessages(Collections.singletonList(TelestrationCommandGenerator.INSTANCE.updateWorldPoints(this.getDrawableType(), this.getUid(),  pointArray )));

    }

    /**
     * Bulk add used by the constructor and update; it sends nothing to peers.
     */
    private void addWorldPoints(List<WorldPoint> points) {
        synchronized (this) {
            worldPoints.addAll(points);
            setNeedsUpdate(true);
        }
    }

    /**
     * Skips drawing for this frame if the read lock is not acquired within 100 ms, as happens
     * while update or buildInterpolatedRoundLine holds the write lock; the correction matrix is
     * loaded as the model matrix before the triangles are drawn.
     */
    @Override
    public void render(Shader shader, Rect clipRect) {
        setupGL();
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try {
            locked = readLock.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked) {
                GLES30.glUniformMatrix4fv(shader.getUniformLocation("u_ModelMatrix"), 1, false, FloatBuffer.wrap(correctionMatrix));
                renderTriangles(shader, clipRect);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) {
                readLock.unlock();
            }
        }
    }

    /**
     * Queues one point as an ADD change holding a single triple, [[x, y, z]], after the superclass
     * call has run.
     */
    @Override
    void updatePointsOnGss(WorldPoint point) {
        super.updatePointsOnGss(point);
        if (lockSession != null) {
            List<Double> coordinateArray = new ArrayList<>();
            coordinateArray.add((double) point.x);
            coordinateArray.add((double) point.y);
            coordinateArray.add((double) point.z);
            List<List<Double>> pointArray = new ArrayList<>();
            pointArray.add(coordinateArray);
            lockSession.addChange(TelestrationCommandGenerator.INSTANCE.appendWorldPoints(this.getDrawableType(), this.getUid(), pointArray), TelestrationQueue.OperationType.ADD);
        }
    }

    @Override
    public void putNewPointsInTargetSpace(Rect clipRect, ControlPoint controlPoint) {
        pointListToWorldCoordinates(clipRect, controlPoint);
    }

    @Override
    public int getPointsIndex() {
        return pointsIndex;
    }

    @Override
    public void setPointsIndex(int pointsIndex) {
        this.pointsIndex = pointsIndex;
    }

    @Override
    public FloatBuffer getTranslatedPointsBuffer() {
        return mScreenPointsBuffer;
    }

    @Override
    public void setTranslatedPointsBuffer(FloatBuffer buffer) {
        mScreenPointsBuffer = buffer;
    }

    @Override
    public CopyOnWriteArrayList<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    @Override
    public List<WorldPoint> getWorldPoints() {
        return worldPoints;
    }

    @Override
    public boolean isNeedsUpdate() {
        return mNeedsUpdate;
    }

    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        mNeedsUpdate = needsUpdate;
    }

    @Override
    public void generateTriangles(boolean clearBounds) {
        // Rebuilds the whole mesh from the translated points buffer on every call.
        buildInterpolatedRoundLine();
    }

    /**
     * check receiver/sender
     *
     * @param clipRect - the rect of the camera surface
     * @param point    - the point to convert
     */
    private void pointListToWorldCoordinates(Rect clipRect, ControlPoint point) {

        // A remote telestration does not resolve world points locally: the touch is normalized
        // against the receiver's video size and sent as an image point, and the control point is
        // marked DRAWN once sent.
        if (isRemoteTelestration) {
            RectF scaledBounds = new RectF(clipRect);
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(point, scaledBounds, TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.INSTANCE));
            point.setState(ControlPoint.State.TRANSLATING);
            HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendImagePoints(getUid(), point.getImagePoint());
            point.setState(ControlPoint.State.DRAWN);
        } else {
            ARCamera arCamera = getCamera();
            // Without a camera there is no video size or hit test, so the point fails at once.
            if (arCamera == null) {
                point.setState(ControlPoint.State.FAILED);
                return;
            }
            float width = arCamera.getVideoWidth();
            float height = arCamera.getVideoHeight();
            RectF scaledBounds = new RectF(clipRect);
            // Local points are mapped to pixel coordinates of the camera video and then placed
            // synchronously by processImagePoint.
            TelestrationUtil.convertScreenPointToImagePoint(point, scaledBounds, new SizeF(width, height));
            processImagePoint(point);
        }
    }

    /**
     * Blocks up to one second. Returns null when the point cannot be corrected, when the camera is
     * missing (the null future throws inside the try), or when the task fails or times out.
     */
    public WorldPoint convertNormalizedImagePoint(PointF cvPoint) {
        PointF correctedPoint = convertNormalizedPointToImagePoint(cvPoint);
        if (correctedPoint == null) return null;
        Future<WorldPoint> pointFuture = buildWorldPoint(correctedPoint);
        try {
            return pointFuture.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Timber.w(e);

        }
        return null;
    }

    /**
     * Needs a pose already stored by buildWorldPoint; returns the 4-component position where the
     * image ray meets that plane, or null when there is no pose or no intersection.
     */
    private float[] convertImagePoint(PointF imgPoint) {
        if (!hasPoseMatrix) return null;
        float[] modelMatrix = this.poseMatrix;
        float[] projectedPosition = new float[4];
        if (raycastOnPlane(projectedPosition, modelMatrix, imgPoint)) {
            return projectedPosition;
        }
        return null;
    }

    @Override
    public void processImagePoint(ControlPoint controlPoint) {
        Timber.v("processImagePoint: %s - %s - %s", controlPoint, controlPoint.getImagePoint(), controlPoint.getTouchPoint());
        // Points already FAILED are not retried.
        if (controlPoint == null || controlPoint.getState() == ControlPoint.State.FAILED) return;
        if (!isValidImagePoint(controlPoint)) {
            controlPoint.setState(ControlPoint.State.FAILED);
            return;
        }
        controlPoint.setState(ControlPoint.State.TRANSLATING);
        WorldPoint worldPoint = null;

        // Waits up to 500 ms; on timeout or error the task is cancelled with interruption. If the
        // camera is absent, the future is null and get throws, which also ends in FAILED.
        Future<WorldPoint> pointFuture = buildWorldPoint(controlPoint.getImagePoint());
        try {
            worldPoint = pointFuture.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Timber.w(e);
            if (pointFuture != null) {
                pointFuture.cancel(true);
            }
        }

        if (worldPoint != null) { // worldPoint is only null on error
            controlPoint.setTranslatedPoint(worldPoint);
        } else {
            controlPoint.setState(ControlPoint.State.FAILED);
        }

    }

    /**
     * Returns null without a camera; otherwise the work runs on the camera's async executor and
     * the caller waits on the returned future.
     */
    protected Future<WorldPoint> buildWorldPoint(PointF touch) {
        ARCamera arCamera = getCamera();
        if (arCamera == null) return null;

        FutureTask<WorldPoint> task = new FutureTask<>(() -> {

            // A hit test to choose a drawing plane is done only while no pose is stored.
            if (!hasPoseMatrix) {
                final float[] poseMatrix = new float[16];
                HitResult hitResult;
                Hit:
                {
                    hitResult = hitTest(touch);
                    // A miss, or a hit without a trackable, falls back to a virtual plane; break
                    // Hit skips the trackable checks.
                    if (hitResult == null || hitResult.getTrackable() == null) {

                        Timber.d("Draw the 3D curve on a virtual plane");
                        boolean result = buildVirtualPlane(poseMatrix);
                        if (!result) return null;
                        updatePose(poseMatrix, null);
                        break Hit;
                    }
                    Trackable trackable = hitResult.getTrackable();

                    // A detected plane contributes its center pose plus the hit pose, and a
                    // feature point gets a plane built around its pose; any other trackable type
                    // yields no point.
                    if (trackable instanceof Plane) {
                        ((Plane) trackable).getCenterPose().toMatrix(poseMatrix, 0);
                        updatePose(poseMatrix, hitResult.getHitPose());
                    } else if (trackable instanceof Point) {
                        boolean result = buildFeaturePointPlane(poseMatrix, ((Point) trackable).getPose(), false);
                        if (result) updatePose(poseMatrix, hitResult.getHitPose());
                        else return null;
                    } else {
                        return null;
                    }

                }
            }

            WorldPoint worldPoint = null;
            if (hasPoseMatrix) {
                float[] positionArray = convertImagePoint(touch);
                // Skips the write when the task was cancelled with interruption, so a point whose
                // caller timed out is not added afterwards.
                if (positionArray != null && !Thread.currentThread().isInterrupted()) {
                    worldPoint = writeToWorldPoints(positionArray, worldPoints);
                    setNeedsUpdate(true);
                }
            }
            return worldPoint;
        });
        arCamera.executeAsyncTask(task::run);
        return task;
    }

    /**
     * Receiver-side path: stores a world point from the peer and flags a rebuild without queuing
     * any change.
     */
    public void addWorldPointFromReceiver(WorldPoint point) {
        writeToWorldPoints(point, this.worldPoints);
        setNeedsUpdate(true);
    }

    /**
     * build a line in 3D space (RealityLines)
     */
    private void buildInterpolatedRoundLine() {
        // Nine midpoints per world point, so the translated buffer is read as ten points per world
        // point, three floats each. Example: 2 world points give pointCount 20, a 960-byte vertex
        // buffer (60 vertices) and a 2160-byte index buffer (1080 shorts).
        int midPointCount = 9;
        int pointCount = worldPoints.size() * (1 + midPointCount);
        FloatBuffer roundLineVertices = ByteBuffer.allocateDirect(pointCount * RL_VERTEX_BYTES_PER_POINT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ShortBuffer roundLineTriangles = ByteBuffer.allocateDirect(pointCount * RL_INDEX_BYTES_PER_POINT)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        float[] point1 = new float[]{
                0,
                0,
                0,
                1
        };
        float[] point2 = new float[]{
                0,
                0,
                0,
                1
        };
        // Buffers are allocated before locking, so the lock is held only while filling them; if it
        // is not acquired in 500 ms, the previous mesh stays in place.
        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try {
            locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS);
            if (locked) {

                for (int i = 0; i < pointCount; i++) {
                    if (i < pointCount - 1) {
                        // Point i sits at float i*3, and reading six floats in a row yields point
                        // i and point i+1; the fourth component of both arrays stays 1. Iteration
                        // pointCount-2 reads up to float pointCount*3, so the buffer must hold at
                        // least that many floats.
                        mScreenPointsBuffer.position(i * 3);
                        mScreenPointsBuffer.get(point1, 0, RL_VERTICES_PER_POINT);
                        mScreenPointsBuffer.get(point2, 0, RL_VERTICES_PER_POINT);
                    } else {
                        // for the last point, swap start and end
                        float[] tmp = new float[4];
                        // The last point has no successor, so the previous pair is reused with
                        // start and end swapped, which centres the final ring on the previous end
                        // point.
                        System.arraycopy(point1, 0, tmp, 0, tmp.length);
                        System.arraycopy(point2, 0, point1, 0, tmp.length);
                        System.arraycopy(tmp, 0, point2, 0, tmp.length);
                    }
                    buildRoundLineVertices(point1, point2,
                            roundLineVertices, roundLineTriangles);


                }
                // The limit is cut to what was written so drawing uses only the filled part, then
                // both buffers are rewound for reading.
                roundLineVertices.limit(roundLineVertices.position());
                roundLineTriangles.limit(roundLineTriangles.position());

                roundLineVertices.position(0);
                roundLineTriangles.position(0);

                // Vertices and indices are published together under the write lock, so render
                // never pairs buffers from different builds.
                vertices = roundLineVertices;
                vertexIndices = roundLineTriangles;
                hasVertices = true;
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Adds one ring around startPoint, oriented along the segment to endPoint, and, from the
     * second ring on, the triangles joining it to the ring before.
     */
    private void buildRoundLineVertices(float[] startPoint, float[] endPoint, FloatBuffer vertexBuffer, ShortBuffer triangleBuffer) {

        //index of the first vertex of this point (4 floats per vertex)
        int baseIndex = vertexBuffer.position() / 4;

        //yaw and pitch of the segment from startPoint to endPoint
        float dx = endPoint[0] - startPoint[0];
        float dy = endPoint[1] - startPoint[1];
        float dz = endPoint[2] - startPoint[2];
        // Yaw comes from the direction in the x–z plane and pitch from the rise over that
        // horizontal length; a segment along +x gives yaw 0 and pitch 0, and so does a zero-length
        // segment, since atan2(0, 0) is 0.
        float horizontalLength = (float) Math.sqrt(dx * dx + dz * dz);
        float yRotation = (float) -Math.atan2(dz, dx);
        float pitch = (float) Math.atan2(dy, horizontalLength);

        //circle of vertices around startPoint
        buildCircleVertices(startPoint, rlRadius, yRotation, pitch, vertexBuffer);

        // The first ring (baseIndex 0) has no predecessor, so it gets vertices only. Example: the
        // second call finds 12 floats written, so baseIndex is 3 and previousBaseIndex 0, and it
        // writes 54 indices joining vertices 0–2 with 3–5.
        if (baseIndex < RL_VERTICES_PER_POINT) {
            return;
        }
        //do triangle indices
        //previousBaseIndex holds indices of the previous point
        int previousBaseIndex = baseIndex - 3;
        short[] triangleIndices1 = new short[RL_VERTICES_PER_POINT];
        for (int i = 0; i < RL_VERTICES_PER_POINT; i++) {
            triangleIndices1[i] = (short) (previousBaseIndex + i);
        }

        short[] triangleIndices2 = new short[RL_VERTICES_PER_POINT];
        for (int i = 0; i < RL_VERTICES_PER_POINT; i++) {
            triangleIndices2[i] = (short) (baseIndex + i);
        }
        // Each edge j–k of the previous ring is paired with each edge m–n of this ring, giving 3 ×
        // 3 pairs of two triangles each.
        for (int j = 0; j < RL_VERTICES_PER_POINT; j++) {
            int k = (j + 1) % RL_VERTICES_PER_POINT;
            for (int m = 0; m < RL_VERTICES_PER_POINT; m++) {
                int n = (m + 1) % RL_VERTICES_PER_POINT;

                //two triangles connecting the previous circle to this one
                triangleBuffer.put(triangleIndices1[j]);
                triangleBuffer.put(triangleIndices1[k]);
                triangleBuffer.put(triangleIndices2[m]);
                triangleBuffer.put(triangleIndices2[m]);
                triangleBuffer.put(triangleIndices2[n]);
                triangleBuffer.put(triangleIndices1[k]);
            }
        }
    }

    /**
     * Each vertex starts as an offset of tubeRadius along z. It is turned about the x axis by 0,
     * 120 or 240 degrees, then by the pitch about z and the yaw about y, so that x follows the
     * segment, and is finally moved to the center.
     */
    private void buildCircleVertices(float[] centerPoint, float tubeRadius, float yawAngle, float pitchAngle, FloatBuffer vertexBuffer) {
        //rotate the single point to compensate pitch and yaw, then translate to the center point
        float [] vecRotationLocal = new float [16];
        Matrix.setIdentityM(vecRotationLocal, 0);
        Matrix.translateM(vecRotationLocal, 0, 0.0f, 0.0f, tubeRadius);

        float [] pitchVector = new float [16];
        Matrix.setIdentityM(pitchVector, 0);
        Matrix.setRotateM(pitchVector, 0, (float) Math.toDegrees(pitchAngle), 0.0f, 0.0f, 1.0f);

        float [] yawVector = new float [16];
        Matrix.setIdentityM(yawVector, 0);
        Matrix.setRotateM(yawVector, 0, (float) Math.toDegrees(yawAngle), 0.0f, 1.0f, 0.0f);

        float [] angleVector = new float [16];
        Matrix.setIdentityM(angleVector, 0);
        Matrix.translateM(angleVector, 0, centerPoint[0], centerPoint[1], centerPoint[2]);

        float[] position = new float[4];
        float [] vecRotationWorld = new float [16];
        float [] rotationMatrix = new float [16];

        for (int i = 0; i < RL_VERTICES_PER_POINT; i++) {

            float j = (i) * (360f / RL_VERTICES_PER_POINT);

            //rotate around the axis defined by the line connecting the points
            Matrix.setIdentityM(rotationMatrix, 0);
            Matrix.setRotateM(rotationMatrix, 0, j, 1.0f, 0.0f, 0.0f);

            Matrix.multiplyMM(vecRotationWorld, 0, rotationMatrix, 0, vecRotationLocal, 0);
            // The clones keep the output array from also being an input, which Matrix.multiplyMM
            // does not allow.
            Matrix.multiplyMM(vecRotationWorld, 0, pitchVector, 0, vecRotationWorld.clone(), 0);
            Matrix.multiplyMM(vecRotationWorld, 0, yawVector, 0, vecRotationWorld.clone(), 0);
            Matrix.multiplyMM(vecRotationWorld, 0, angleVector, 0, vecRotationWorld.clone(), 0);

            Matrix.multiplyMV(position, 0, vecRotationWorld, 0, ORIGIN, 0);

            // Four floats per vertex, matching the stride that baseIndex divides by.
            vertexBuffer.put(position);
        }
    }

    /**
     * Returns true when points or color changed; a new correction matrix alone leaves it false,
     * and failing to get the write lock within 500 ms returns false with nothing applied.
     */
    public boolean update(ARCurve curve) {
        boolean hasChanged = false;
        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try {
            locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS);
            if (locked) {
                // A full replacement clears both lists and restarts the smoothing index at 0; the
                // flag is reset on the received curve so the same curve is not treated as all-new
                // again.
                if (curve.isAllNewPoints()) {
                    curve.setIsAllNewPoints(false);
                    worldPoints.clear();
                    controlPoints.clear();
                    setPointsIndex(0);
                    addWorldPoints(curve.getPoints());
                    hasChanged = true;
                } else {
                    // Otherwise points are replaced only when the count differs, so moved points
                    // with an unchanged count are not picked up; the received list is copied
                    // before the local lists are cleared, and pointsIndex is left as it is.
                    if (curve.getPoints().size() != worldPoints.size()) {
                        ArrayList<WorldPoint> receivedPoints = new ArrayList<>(curve.getPoints());
                        worldPoints.clear();
                        controlPoints.clear();
                        addWorldPoints(receivedPoints);
                        hasChanged = true;
                    }
                }
                // TextUtils.equals treats two nulls as equal, so a null color on both sides counts
                // as no change.
                if (!TextUtils.equals(curve.getColor(), mHexColor)) {
                    setColorHex(curve.getColor());
                    setNeedsUpdate(true);
                    hasChanged = true;
                }
                float[] newCorrectionMatrix = curve.getCorrectionMatrix();
                // A matrix shorter than the current one is ignored entirely; a longer one
                // contributes only its leading entries.
                if (newCorrectionMatrix != null) {
                    if (newCorrectionMatrix.length >= this.correctionMatrix.length) {
                        System.arraycopy(newCorrectionMatrix, 0, this.correctionMatrix, 0, correctionMatrix.length);
                    }
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) {
                writeLock.unlock();
            }
        }
        return hasChanged;
    }

}
