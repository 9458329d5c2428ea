/*
 * Builds and renders an AR telestration arrow. The arrow is a flat quad tail plus a triangular
 * head, lying on a detected ARCore plane, a plane built from a feature point, or a virtual plane.
 * Touch points become image points, and the first and latest of them are hit-tested or ray-cast
 * into plane-local coordinates. buildVertices then writes seven world-space vertices into the
 * shared direct buffer under updateLock's write lock and queues them, with the index list, as
 * REPLACE changes on the lock session. updateFromGss applies geometry, color and correction matrix
 * received from GSS, and render reads the same buffer under the read lock.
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
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawableArrow extends ARTelestration
{
    //------------------------------------- Constants -----------------------------------------------

    public static final float DEFAULT_HEAD_WIDTH = 0.03f;
    /**
     * The head length is measured back from the tip along the arrow's axis. Head width and tail
     * width are full widths across the axis, and buildVertices offsets each side by half of them.
     */
    public static final float DEFAULT_HEAD_LENGTH = 0.024f;
    public static final float DEFAULT_TAIL_WIDTH = 0.0067f;

    /**
     * Four vertices form the tail quad (indices 0 to 3) and three form the head triangle (4 to 6),
     * each stored as four floats.
     */
    public static final int VERTEX_COUNT = 7;

    /**
     * Tail triangles 0-1-2 and 0-2-3 split the quad along its diagonal. The order matches the
     * vertex order written by buildVertices: start side minus, start side plus, neck plus, neck
     * minus, head plus, head minus, tip.
     */
    public static final short DEFAULT_2D_VERTEX_INDICES[] =
    {
            0, 1, 2, 0, 2, 3,   // arrow tail
            4, 5, 6             // arrow head
    };

    //-------------------------------------- Data Members -------------------------------------------

    private float headWidth = DEFAULT_HEAD_WIDTH;
    /**
     * These shape values are read only when buildVertices runs, so a setArrowShape call changes
     * existing geometry only at the next rebuild.
     */
    private float headLength = DEFAULT_HEAD_LENGTH;
    private float tailWidth = DEFAULT_TAIL_WIDTH;

    //------------------------------------- Constructors --------------------------------------------

    public ARTelestrationDrawableArrow(String arUid, String userId, int index, String color, TelestrationLockSession lockSession)
    {
        // Defaults to a local (non-remote) telestration.
        this(arUid, userId, index, color, lockSession, false);
    }

    public ARTelestrationDrawableArrow(String arUid, String userId, int index, String color, TelestrationLockSession lockSession, boolean remoteTelestration)
    {
        super(arUid, userId, index, color, remoteTelestration);

        // 4 bytes per float, 4 coordinates per vertex
        int capacity =  4 * (4 * VERTEX_COUNT);
        // This holds 112 bytes, that is 28 floats for 7 vertices of x, y, z, w. Native byte order
        // is needed so the direct buffer can be handed to OpenGL unchanged.
        vertices = ByteBuffer.allocateDirect(capacity)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Two bytes per short index, so 9 indices need 18 bytes.
        vertexIndices = ByteBuffer.allocateDirect(2 * DEFAULT_2D_VERTEX_INDICES.length)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        vertexIndices.put(DEFAULT_2D_VERTEX_INDICES);
        // Rewound so readers and the GSS export start at the first index.
        vertexIndices.position(0);

        this.mDrawableType = TelestrationType.AR_ARROWS;
        this.lockSession = lockSession;
    }

    //------------------------------------- Public Methods ------------------------------------------

    public void setArrowShape(float headWidth, float headLength, float tailWidth)
    {
        // Only stored here. No rebuild or GSS update is triggered.
        this.headWidth = headWidth;
        this.headLength = headLength;
        this.tailWidth = tailWidth;
    }

    /**
     * Accepts prebuilt geometry only when exactly 28 floats remain in inVertices. Any other size,
     * or null, is ignored without error.
     */
    public void setVertices(FloatBuffer inVertices)
    {
        if ((inVertices == null) || (inVertices.remaining() != 4 * VERTEX_COUNT))
            return;

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try
        {
            // If the write lock is not obtained within 500 ms, the new vertices are silently
            // dropped and hasVertices is left unchanged.
            locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS);
            if (locked)
            {
                if (vertices == null)
                {
                    int capacity =  4 * (4 * VERTEX_COUNT);
                    vertices = ByteBuffer.allocateDirect(capacity)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
                }
                vertices.position(0);
                // This copies from the caller's current position and advances inVertices' position
                // by 28.
                vertices.put(inVertices);
                vertices.position(0);
                hasVertices = true;

                // Runs while the write lock is still held, so the exported vertices are exactly
                // those just written.
                sendUpdateToGSS();
            }
        }
        catch (InterruptedException e)
        {
            Timber.v(e);
        }
        finally
        {
            if (locked)
                writeLock.unlock();
        }
    }

    public void addPoint(PointF p, RectF ivBounds)
    {
        ControlPoint controlPoint = new ControlPoint(p);

        // Remote telestrations build no local geometry here. The point is normalized against the
        // receiver's video size and sent to the other side by uid.
        if (isRemoteTelestration)
        {
            SizeF sentVideoSize = TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.INSTANCE);
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(controlPoint, ivBounds, sentVideoSize);
            HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendImagePoints(this.getUid(), controlPoint.getImagePoint());
        }
        else
        {
            ARCamera camera = this.getCamera();
            if (camera == null)
            {
                // Without a camera there is no video size for the conversion, so the point is
                // marked FAILED and discarded.
                controlPoint.setState(ControlPoint.State.FAILED);
                return;
            }
            float videoSizeWidth = camera.getVideoWidth();
            float videoSizeHeight = camera.getVideoHeight();

            // Converts the touch from view bounds to pixel coordinates in the camera video frame,
            // then processes it asynchronously.
            TelestrationUtil.convertScreenPointToImagePoint(controlPoint, ivBounds, new SizeF(videoSizeWidth, videoSizeHeight));
            processImagePoint(controlPoint);
        }
    }

    /**
     * Handles a point that arrives in normalized image coordinates. It returns false when the
     * conversion yields null. Otherwise it builds synchronously, so the returned true means the
     * rebuild task was run on the camera before returning, waiting up to 10000 ms.
     */
    public boolean processNormalizedImagePoint(PointF normalizedImgPt)
    {
        PointF imgPt = this.convertNormalizedPointToImagePoint(normalizedImgPt);
        if (imgPt == null)
            return false;

        ControlPoint controlPoint = new ControlPoint(normalizedImgPt);
        controlPoint.setImagePoint(imgPt);

        return processImagePoint(controlPoint, true);
    }

    //------------------------------------- Interface Methods ---------------------------------------

    public void sendUpdateToGSS()
    {
        // Without a lock session nothing is published. Both arrays must be available; a read-lock
        // timeout in either getter yields null, and then no change is queued at all, so vertices
        // and indices are never sent separately.
        if (lockSession != null)
        {
            Double[] cVertices = getVerticesForGSS();
            Integer[] cIndices = getVertexIndicesForGSS();
            if (cVertices != null && cIndices != null)
            {
                // REPLACE lets a newer vertex set supersede an older one still queued, which
                // matters because every drag step rebuilds the arrow.
                lockSession.addChange(TelestrationCommandGenerator.INSTANCE.updateSurfaceVertices(getDrawableType(), getUid(), cVertices), TelestrationQueue.OperationType.REPLACE);
                lockSession.addChange(TelestrationCommandGenerator.INSTANCE.updateSurfaceVertexIndices(getDrawableType(), getUid(), cIndices), TelestrationQueue.OperationType.REPLACE);
            }
        }
    }

    public Integer[] getVertexIndicesForGSS()
    {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try
        {
            // A 100 ms read timeout returns null, and callers treat that as "skip this update".
            locked = readLock.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked)
            {
                return getVertexIndicesForGSS(this.vertexIndices);
            }
        }
        catch (InterruptedException e)
        {
            Timber.v(e);
        }
        finally
        {
            if (locked)
                readLock.unlock();
        }
        return null;
    }

    private Integer[] getVertexIndicesForGSS(ShortBuffer buffer)
    {
        // The shared buffer is rewound before and after the copy so render and later exports
        // always find it at position 0. With the default 9 indices this returns an Integer[9].
        buffer.position(0);
        int indexDataSize = buffer.limit();

        Integer[] data = new Integer[buffer.remaining()];
        for (int i = 0; i < indexDataSize; i++)
        {
            data[i] = new Integer(buffer.get());
        }
        buffer.position(0);
        return data;
    }

    public boolean updateFromGss(ARArrow arrow)
    {
        // Update geometry based on serialized 3D model...
        float verts[] = arrow.getVertices();
        // Color is applied even if the geometry lock below times out, so the return value can be
        // true with only the color changed.
        String color = arrow.getColor();
        boolean changed = false;
        float[] transform = arrow.getCorrectionMatrix();

        if (!TextUtils.equals(color, this.mHexColor))
        {
            this.setColorHex(color);
            changed = true;
        }

        // An empty vertex array from GSS leaves the current geometry in place.
        if (verts.length > 0)
        {
            Lock writeLock = updateLock.writeLock();
            boolean locked = false;
            try
            {
                locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS);
                if (locked)
                {
                    copyVertexArrayToBuffer(verts);

                    this.hasVertices = true;

                    // correctionMatrix could be null if no transform was needed
                    if(transform != null && transform.length >= this.correctionMatrix.length) {
                        System.arraycopy(transform, 0, this.correctionMatrix, 0, this.correctionMatrix.length);
                    }
                    changed = true;
                }
            }
            catch (InterruptedException e)
            {
                Timber.v(e);
            }
            finally
            {
                if (locked)
                    writeLock.unlock();
            }
        }
        return changed;
    }

    @Override
    public void processImagePoint(ControlPoint nextPt)
    {
        processImagePoint(nextPt, false);
    }

    public boolean processImagePoint(ControlPoint nextPt, boolean processSync)
    {
        if (nextPt == null)
        {
            return false;
        }

        if (!isValidImagePoint(nextPt))
        {
            return false;
        }

        ARCamera camera = this.getCamera();
        if (camera == null)
        {
            return false;
        }

        boolean isPartialUpdate;
        // The first point only seeds the list, since an arrow needs a start and an end. Each later
        // point triggers a full rebuild from the first point to the newest one.
        isPartialUpdate = !imagePoints.isEmpty();

        imagePoints.add(nextPt.getImagePoint());

        // Return quietly if there is not enough data to build a line segment yet.
        if (!isPartialUpdate)
        {
            return false;
        }

        // A snapshot copy is passed to the camera task so points added while the task runs cannot
        // change the list it reads.
        List<PointF> imagePointsToProcess = new ArrayList<>(imagePoints);
        if (processSync) {
            // The synchronous path blocks the caller for up to 10000 ms while the camera runs the
            // build.
            camera.executeSyncTask(() -> this.buildFromImagePoints(imagePointsToProcess), 10000L);
        }
        else {
            camera.executeAsyncTask(() -> this.buildFromImagePoints(imagePointsToProcess));
        }

        return true;
    }

    private void buildFromImagePoints(List<PointF> imagePoints)
    {
        // Only the first and last image points shape the arrow. With points A, B, C, the arrow
        // runs from A to C, and B is ignored.
        PointF endImagePoint = imagePoints.get(imagePoints.size() - 1);
        PointF startImagePoint = imagePoints.get(0);

        // The end point decides which surface the arrow lies on. The start point is then ray-cast
        // onto that same surface so both ends share one plane. A trackable that is neither Plane
        // nor Point builds nothing.
        HitResult hit = hitTest(endImagePoint);
        if (hit == null || hit.getTrackable() == null)
        {
            Timber.d("Draw the 3D arrow on a virtual plane");
            float[] modelMatrix = new float[16];
            // No hit: a virtual plane is built instead. If that fails, or either ray misses it,
            // the method returns and the previous vertices stay unchanged.
            if (!buildVirtualPlane(modelMatrix))
            {
                return;
            }

            updatePose(modelMatrix, null);

            float[] endPlanePt = new float[4];
            if (!raycastOnPlane(endPlanePt, modelMatrix, endImagePoint))
            {
                return;
            }

            float[] startPlanePt = new float[4];
            if (!raycastOnPlane(startPlanePt, modelMatrix, startImagePoint))
            {
                return;
            }

            float[] rotationMatrix = new float[16];
            // Each endpoint pose combines the hit position with the plane's rotation, so
            // converting it to plane-local coordinates keeps it aligned with the plane's axes.
            getRotationMatrix(rotationMatrix, modelMatrix);

            float[] translationMatrix = new float[16];
            Matrix.setIdentityM(translationMatrix, 0);
            Matrix.translateM(translationMatrix, 0, startPlanePt[0], startPlanePt[1], startPlanePt[2]);

            float[] startPose = new float[16];
            Matrix.multiplyMM(startPose, 0, translationMatrix, 0, rotationMatrix, 0);
            float[] startPtLocal = new float[4];
            getLocalPointOnPlane(startPtLocal, modelMatrix, startPose);

            float[] headPosition = new float[16];
            Matrix.setIdentityM(translationMatrix, 0);
            Matrix.translateM(translationMatrix, 0, endPlanePt[0], endPlanePt[1], endPlanePt[2]);
            Matrix.multiplyMM(headPosition, 0, translationMatrix, 0, rotationMatrix, 0);
            float[] tailPtLocal = new float[4];
            getLocalPointOnPlane(tailPtLocal, modelMatrix, headPosition);

            buildVertices(modelMatrix, startPtLocal, tailPtLocal);
        }
        else if (hit.getTrackable() instanceof Plane)
        {
            Plane plane = (Plane) hit.getTrackable();

            float[] modelMatrix = new float[16];
            // The plane's center pose is the local frame. The end point comes directly from the
            // hit pose, so only the start point needs a raycast.
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            updatePose(modelMatrix, hit.getHitPose());

            float[] hitMatrix = new float[16];
            hit.getHitPose().toMatrix(hitMatrix, 0);
            float[] tailPtLocal = new float[4];
            getLocalPointOnPlane(tailPtLocal, modelMatrix, hitMatrix);

            float[] startPlanePt = new float[4];
            if (!raycastOnPlane(startPlanePt, modelMatrix, startImagePoint))
            {
                return;
            }

            float[] rotationMatrix = new float[16];
            getRotationMatrix(rotationMatrix, modelMatrix);

            float[] translationMatrix = new float[16];
            Matrix.setIdentityM(translationMatrix, 0);
            Matrix.translateM(translationMatrix, 0, startPlanePt[0], startPlanePt[1], startPlanePt[2]);

            float startPose[] = new float[16];
            Matrix.multiplyMM(startPose, 0, translationMatrix, 0, rotationMatrix, 0);

            float startPtLocal[] = new float[4];
            getLocalPointOnPlane(startPtLocal, modelMatrix, startPose);

            buildVertices(modelMatrix, startPtLocal, tailPtLocal);
        }
        else if (hit.getTrackable() instanceof Point)
        {
            Point pointTrackable = (Point) hit.getTrackable();
            float[] modelMatrix = new float[16];

            // A plane is derived from the feature point's pose. If that fails, the current
            // geometry is kept.
            if(!buildFeaturePointPlane(modelMatrix, pointTrackable.getPose(), false)) {
                return;
            }
            updatePose(modelMatrix, hit.getHitPose());

            float[] hitMatrix = new float[16];
            hit.getHitPose().toMatrix(hitMatrix, 0);
            float[] endPtLocal = new float[4];
            getLocalPointOnPlane(endPtLocal, modelMatrix, hitMatrix);

            float[] startPlanePt = new float[4];
            if (!raycastOnPlane(startPlanePt, modelMatrix, startImagePoint))
            {
                return;
            }

            float[] rotationMatrix = new float[16];
            getRotationMatrix(rotationMatrix, modelMatrix);

            float[] translationMatrix = new float[16];
            Matrix.setIdentityM(translationMatrix, 0);
            Matrix.translateM(translationMatrix, 0, startPlanePt[0], startPlanePt[1], startPlanePt[2]);

            float[] startPose = new float[16];
            Matrix.multiplyMM(startPose, 0, translationMatrix, 0, rotationMatrix, 0);

            float[] startPtLocal = new float[4];
            getLocalPointOnPlane(startPtLocal, modelMatrix, startPose);

            buildVertices(modelMatrix, startPtLocal, endPtLocal);
        }
    }

    private void buildVertices(float[] modelMatrix, float[] startLocal, float[] endLocal)
    {
        // Only x and z are used: the arrow lies flat in the plane's local x-z plane, and every
        // vertex is placed at local y = 0.
        float dx = endLocal[0] - startLocal[0];
        float dz = endLocal[2] - startLocal[2];
        // Negating atan2 makes the Y rotation in buildLocalTransformMatrix turn local +x toward
        // the end point. For start (0,0,0) and end (0,0,1): dx = 0, dz = 1, theta = -pi/2, and
        // rotating (1,0,0) by -90 degrees about Y gives (0,0,1).
        double theta = -Math.atan2(dz, dx);

        float[] startMatrix = new float[16];
        Matrix.setIdentityM(startMatrix, 0);
        Matrix.translateM(startMatrix, 0, startLocal[0], 0.f, startLocal[2]);

        float[] endMatrix = new float[16];
        Matrix.setIdentityM(endMatrix, 0);
        Matrix.translateM(endMatrix, 0, endLocal[0], 0.f, endLocal[2]);

        float[] transform = new float[16];
        float[] vertex = new float[4];

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try
        {
            // On a 500 ms timeout the whole rebuild is skipped. Because the buffer is written only
            // under the lock, a reader never sees a half-written vertex set.
            locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS);
            if (locked)
            {
                vertices.position(0);

                // Write tail vertices
                float[] localTransform = buildLocalTransformMatrix(0.f, tailWidth * -0.5f, theta);

                Matrix.multiplyMM(transform, 0, startMatrix, 0, localTransform, 0);
                // The product is cloned because android.opengl.Matrix.multiplyMM gives undefined
                // results when the result array overlaps an input.
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                localTransform = buildLocalTransformMatrix(0.f, tailWidth * 0.5f, theta);

                Matrix.multiplyMM(transform, 0, startMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                // The tail's far end stops one head length short of the tip, where it meets the
                // head's base. With the defaults that is 0.024 back, with sides at +/-0.00335.
                localTransform = buildLocalTransformMatrix(-headLength, tailWidth * 0.5f, theta);

                Matrix.multiplyMM(transform, 0, endMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                localTransform = buildLocalTransformMatrix(-headLength, tailWidth * -0.5f, theta);

                Matrix.multiplyMM(transform, 0, endMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                // Write head vertices
                localTransform = buildLocalTransformMatrix(-headLength, headWidth * 0.5f, theta);

                Matrix.multiplyMM(transform, 0, endMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                localTransform = buildLocalTransformMatrix(-headLength, headWidth * -0.5f, theta);

                Matrix.multiplyMM(transform, 0, endMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                // A zero offset places the tip exactly at the end point.
                localTransform = buildLocalTransformMatrix(0.f, 0.f, theta);

                Matrix.multiplyMM(transform, 0, endMatrix, 0, localTransform, 0);
                Matrix.multiplyMM(transform, 0, modelMatrix, 0, transform.clone(), 0);
                Matrix.multiplyMV(vertex, 0, transform, 0, ORIGIN, 0);
                vertices.put(vertex);

                // Rewound after 28 floats so render and the GSS export read from the start.
                vertices.position(0);

                hasVertices = true;

                sendUpdateToGSS();
            }
        }
        catch (InterruptedException e)
        {
            Timber.v(e);
        }
        finally
        {
            if (locked)
                writeLock.unlock();
        }
    }

    /**
     * Builds rotation times translation, so the offset (txLocal, 0, txz) is applied in the rotated
     * frame: txLocal moves along the arrow direction and txz across it.
     */
    private float[] buildLocalTransformMatrix(float txLocal, float txz, double theta)
    {
        float[] rotationYAxis = new float[16];
        Matrix.setIdentityM(rotationYAxis, 0);
        Matrix.setRotateM(rotationYAxis, 0, (float) Math.toDegrees(theta), 0.f, 1.f, 0.f);

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, txLocal, 0.f, txz);

        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, rotationYAxis, 0, translationMatrix, 0);
        return result;
    }

    @Override
    public void render(Shader shader, Rect viewportRect)
    {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try
        {
            // If the read lock is not obtained within 100 ms, this drawable is skipped for the
            // frame rather than drawn with geometry that may be mid-update.
            locked = readLock.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked)
            {
                // Apply the correction matrix as the model matrix.
                int uniformIndex = shader.getUniformLocation("u_ModelMatrix");
                // The vertices already hold world positions, with the plane's model matrix baked
                // in by buildVertices. The uniform therefore carries only the correction matrix,
                // which updateFromGss may have replaced.
                GLES30.glUniformMatrix4fv(uniformIndex, 1, false, FloatBuffer.wrap(this.correctionMatrix));

                renderTriangles(shader, viewportRect);

            }
        }
        catch (InterruptedException e)
        {
            Timber.v(e);
        }
        finally
        {
            if (locked)
                readLock.unlock();
        }
    }
}
