/*
 * Places a 3D push-pin telestration in the AR scene and keeps its transform in step between the
 * renderer and the GSS lock session. A screen touch is mapped to an image point. Remote
 * telestrations send the normalized point through the video manager's communicator. Local ones run
 * buildPushPin on the camera's task thread, which hit-tests the point and turns a plane, a feature
 * point or a fallback virtual plane into a pose matrix. updatePose, setModelMatrix and
 * onAnchorsUpdated write modelMatrix under the inherited updateLock's write lock with a 500 ms
 * tryLock. render, getModelMatrix, getPoseForGss and sendUpdateToGSS read it under the read lock
 * with a 100 ms tryLock, and return early on timeout.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.SizeF;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

public class ARTelestrationDrawablePushPin extends ARTelestration {
    /**
     * World transform sent to the shader as u_ModelMatrix. After a pose or anchor update it is
     * correctionMatrix × poseMatrix; in setModelMatrix it is a straight copy of the incoming
     * matrix.
     */
    private float[] modelMatrix;
    /**
     * Transpose of the inverse of the pose last passed to updatePose, sent as u_NormalMatrix. It
     * stays identity until the first updatePose, and setModelMatrix and anchor updates leave it
     * untouched.
     */
    private float [] normalMatrix;
    /**
     * Collision zone in the pin's local frame, used by detectCollision. The camera is inside when
     * its local y lies strictly between BOUND_HEIGHT1 and BOUND_HEIGHT2 and its x-z distance from
     * the local y axis is below BOUND_RADIUS.
     */
    private static final float BOUND_HEIGHT1 = -0.005f;
    private static final float BOUND_HEIGHT2 = 0.05f;
    private static final float BOUND_RADIUS = 0.025f;

    /**
     * Kind of surface the last pose came from; only buildPushPin writes it, and it starts as ANY.
     */
    private Orientation orientation = Orientation.ANY;

    public enum Orientation
    {
        ANY,
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Both matrices start as identity so the shader gets defined uniforms before any pose exists.
     * A null lockSession makes doSendUpdateToGSS return without queuing anything.
     */
    public ARTelestrationDrawablePushPin(String uid, String telestratorId, int frameNo, String label, TelestrationLockSession lockSession, boolean targeted)
    {
        super(uid, telestratorId, frameNo, label, targeted);
        mDrawableType = TelestrationType.AR_PUSH_PINS;
        this.lockSession = lockSession;

        normalMatrix = new float[16];
        Matrix.setIdentityM(normalMatrix, 0);
        modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Same as the full constructor with targeted set to false.
     */
    public ARTelestrationDrawablePushPin(String uid, String telestratorId, int frameNo, String label, TelestrationLockSession lockSession)
    {
        this(uid, telestratorId, frameNo, label, lockSession, false);
    }

    /**
     * Gated on the inherited hasPoseMatrix flag; within this class only setModelMatrix sets it.
     */
    public boolean canRender()
    {
        return hasPoseMatrix;
    }

    /**
     * Remote telestrations normalize the touch against the receiver video size and only send it to
     * the peer, building no pose here. Local ones map it to the AR camera's video pixels and hand
     * it to processImagePoint for an asynchronous build.
     */
    public void updatePosition(PointF touchPoint, RectF targetRect)
    {
        ControlPoint cp = new ControlPoint(touchPoint);

        if(isRemoteTelestration)
        {
            TelestrationUtil.convertScreenPointToNormalizedImagePoint(cp, targetRect, TelestrationUtil.getReceiverVideoSize(HLGssVideoManager.INSTANCE));
            HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendImagePoints(getUid(), cp.getImagePoint());
        }
        else
        {
            ARCamera arCamera = getCamera();
            if(arCamera == null)
            {
                // Without a camera there is no video size to map against, so the point is marked
                // failed and dropped.
                cp.setState(ControlPoint.State.FAILED);
                return;
            }
            float imageWidth = arCamera.getVideoWidth();
            float imageHeight = arCamera.getVideoHeight();
            TelestrationUtil.convertScreenPointToImagePoint(cp, targetRect, new SizeF(imageWidth, imageHeight));

            processImagePoint(cp);
        }
    }

    /**
     * For points arriving in normalized image coordinates: they are converted to camera pixels and
     * the pin is built through the synchronous path. Returns false if the conversion gives null or
     * processImagePoint rejects the point. The normalized point itself is kept as the
     * ControlPoint's touch point.
     */
    public boolean processNormalizedImagePoint(PointF p) {
        PointF imagePoint = convertNormalizedPointToImagePoint(p);
        if(imagePoint == null)
            return false;
        ControlPoint cp = new ControlPoint(p);
        cp.setImagePoint(imagePoint);
        return processImagePoint(cp, true);
    }

    @Override
    public void processImagePoint(ControlPoint cp)
    {
        processImagePoint(cp, false);
    }


    /**
     * Returns false for a null or invalid point or when there is no camera. Otherwise it hands
     * buildPushPin to the camera, through executeSyncTask with 10000 as its timeout argument or
     * fire-and-forget through executeAsyncTask. True means only that the task was handed off:
     * buildPushPin can still finish without setting a pose.
     */
    public boolean processImagePoint(ControlPoint cp, boolean synchronous)
    {
        if(cp == null)
            return false;

        if(!isValidImagePoint(cp))
            return false;

        ARCamera camera = getCamera();
        if(camera == null)
            return false;

        if(synchronous)
        {
            camera.executeSyncTask( () ->
            {
                buildPushPin(cp.getImagePoint());
            }, 10000);
        }
        else
        {
            camera.executeAsyncTask(() ->
            {
                buildPushPin(cp.getImagePoint());
            });
        }

        return true;
    }

    /**
     * Vertical planes, horizontal planes and feature points each get their own pose construction.
     * With no hit, the image ray is intersected with a virtual plane. An unsupported trackable is
     * only logged and leaves the previous pose in place.
     */
    protected void buildPushPin(PointF imagePoint){
        if(imagePoint == null)
            return;

        HitResult hitResult = hitTest(imagePoint);
        float[] origin = new float[4];
        if(hitResult != null && hitResult.getTrackable() != null)
        {
            Trackable trackable = hitResult.getTrackable();
            if (trackable instanceof Plane)
            {
                Plane plane = (Plane) trackable;
                switch (plane.getType()) {
                    case VERTICAL: {
                        // For a wall, the rotation comes from the plane's centre pose and the
                        // translation from the hit point. A -45° tilt about axis (1, 0, 0.2) sits
                        // between them, so the result is T × (offset × R): the plane rotation is
                        // applied first, then the tilt, then the move to the hit point.
                        float[] r = new float[16];
                        plane.getCenterPose().extractRotation().toMatrix(r, 0);
                        float[] t = new float[16];
                        origin = hitResult.getHitPose().transformPoint(ORIGIN);
                        Matrix.setIdentityM(t, 0);
                        Matrix.translateM(t, 0, origin[0], origin[1], origin[2]);
                        float[] offset = new float[16];
                        Matrix.setIdentityM(offset, 0);
                        Matrix.rotateM(offset,0,-45, 1, 0, 0.2f);

                        float[] p = new float[16];
                        Matrix.multiplyMM(p, 0, offset, 0, r, 0);
                        float[] x = new float[16];
                        Matrix.multiplyMM(x, 0, t, 0, p, 0);

                        updatePose(x, hitResult.getHitPose());
                        orientation = Orientation.VERTICAL;
                        break;
                    }
                    case HORIZONTAL_UPWARD_FACING:
                    case HORIZONTAL_DOWNWARD_FACING: {
                        // Horizontal planes, facing up or down, use the hit pose matrix as is, so
                        // the pin takes the hit's rotation.
                        float[] x = new float[16];
                        hitResult.getHitPose().toMatrix(x, 0);
                        updatePose(x, hitResult.getHitPose());
                        orientation = Orientation.HORIZONTAL;
                        break;
                    }
                }
            }
            else if(trackable instanceof Point) {
                // Only the hit position is kept; the rotation stays identity, aligned with world
                // axes.
                float[] x = new float[16];
                origin = hitResult.getHitPose().transformPoint(ORIGIN);
                Matrix.setIdentityM(x, 0);
                Matrix.translateM(x, 0, origin[0], origin[1], origin[2]);

                updatePose(x, hitResult.getHitPose());
                orientation = Orientation.ANY;
            }
            else
            {
                Timber.e("Unsupported Trackable");
            }
        }
        else
        {
            // Draw the 3D push pin on a virtual plane
            Timber.d("Draw the 3D push pin on a virtual plane");
            // If buildVirtualPlane or the ray cast fails, the method returns and the pin keeps its
            // previous pose. There is no hit pose on this path, so updatePose gets null for it.
            float[] planeNormal = new float[16];
            if(!buildVirtualPlane(planeNormal))
                return;

            float intersection[] = new float[4];
            if(!raycastOnPlane(intersection, planeNormal, imagePoint))
                return;

            // Use an identity matrix translated to the intersection as the pose
            float[] x = new float[16];
            Matrix.setIdentityM(x, 0);
            Matrix.translateM(x, 0, intersection[0], intersection[1], intersection[2]);

            updatePose(x, null);
            orientation = Orientation.ANY;
        }
    }

    /**
     * Under the write lock, derives normalMatrix from the raw pose and calls the inherited
     * doUpdatePose. Only then does it rebuild modelMatrix as correctionMatrix × poseMatrix, so the
     * product uses poseMatrix as it stands after that call, and it queues the result for GSS. If
     * the lock is not won within 500 ms, the update is dropped without notice.
     */
    @Override
    protected void updatePose(float[] pose, Pose hitPose)
    {
        if (pose == null)
            return;

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try
        {
            if(! (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)))
            {
                return;
            }

            float[] transformationInv = new float[16];
            // The inverse-transpose is the standard normal matrix; it keeps lighting normals
            // perpendicular to surfaces under the pose's transform.
            Matrix.invertM(transformationInv, 0, pose, 0);
            Matrix.transposeM(normalMatrix, 0, transformationInv, 0);

            doUpdatePose(pose, hitPose);
            Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, poseMatrix, 0);
            doSendUpdateToGSS();
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                writeLock.unlock();
        }
    }

    /**
     * Copies modelMatrix into a new 64-byte heap buffer (16 floats × 4) in the caller's byte
     * order, rewound to position 0. Returns null if the read lock is not won within 100 ms or the
     * wait is interrupted.
     */
    public ByteBuffer getModelMatrix(ByteOrder byteOrder)
    {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try
        {
            if(! (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)))
            {
                return null;
            }

            ByteBuffer buffer = ByteBuffer.allocate(modelMatrix.length*4);
            buffer.order(byteOrder);
            for (int i=0; i< modelMatrix.length; ++i)
            {
                buffer.putFloat(modelMatrix[i]);
            }
            buffer.position(0);
            return buffer;
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                readLock.unlock();
        }
        return null;
    }

    /**
     * Installs an external matrix, such as a GSS pose, as both poseMatrix and modelMatrix and
     * resets correctionMatrix to identity, so model = correction × pose still holds. The incoming
     * array needs at least as many entries as poseMatrix and the 16 of modelMatrix, or arraycopy
     * throws. normalMatrix is left as it was. Setting hasPoseMatrix makes canRender return true.
     */
    public void setModelMatrix(float[] matrix)
    {
        if (matrix == null)
            return;

        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try
        {
            if(! (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)))
            {
                return;
            }

            System.arraycopy(matrix,0,poseMatrix,0, poseMatrix.length);
            System.arraycopy(matrix,0,modelMatrix,0, modelMatrix.length);
            Matrix.setIdentityM(correctionMatrix, 0);
            hasPoseMatrix = true;
            doSendUpdateToGSS();
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                writeLock.unlock();
        }
    }

    /**
     * The inherited updateFromAnchors refreshes the pose from tracked anchors, and modelMatrix is
     * rebuilt and sent only when it reports a change. Returns false when nothing changed, the
     * write lock was not won within 500 ms, or the wait was interrupted.
     */
    @Override
    public boolean onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors)
    {
        boolean isDirty = false;
        Lock writeLock = updateLock.writeLock();
        boolean locked = false;
        try
        {
            if(! (locked = writeLock.tryLock(500, TimeUnit.MILLISECONDS)))
            {
                return false;
            }

            isDirty = updateFromAnchors(anchors);
            if(isDirty)
            {
                Matrix.multiplyMM(modelMatrix, 0, correctionMatrix, 0, poseMatrix, 0);
                sendUpdateToGSS();
            }
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                writeLock.unlock();
        }
        return isDirty;
    }

    /**
     * Sets the colour, normal-matrix and model-matrix uniforms on the shader. If the read lock is
     * not won within 100 ms, the colour is still set but the matrix uniforms keep their previous
     * values for this frame. The matrices go in untransposed because android.opengl.Matrix uses
     * the same column-major layout as GL.
     */
    @Override
    public void render(Shader shader, Rect screenBounds)
    {
        setupGL();
        // Pass in the color information
        int mColorHandle = shader.getUniformLocation("u_ObjectColor");
        GLES30.glUniform3fv(mColorHandle, 1, mColor);
        int mNormalsHandle = shader.getUniformLocation("u_NormalMatrix");
        int mMatrixHandle = shader.getUniformLocation("u_ModelMatrix");

        //In case of AR, we need to transform the model using the model Matrix
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try
        {
            if(! (locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)))
            {
                return;
            }
            FloatBuffer nBuf = FloatBuffer.wrap(normalMatrix);

            GLES30.glUniformMatrix4fv(mNormalsHandle, 1, false, nBuf);
            FloatBuffer buf = FloatBuffer.wrap(modelMatrix);

            GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, buf);
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                readLock.unlock();
        }
    }

    /**
     * The pose is applied first, which resets the correction matrix to identity and queues a pose
     * update. Only then is the received correction matrix installed. Returns true even when the
     * input is null and nothing is applied.
     */
    public boolean updateFromGss(ARPushPin telestration)
    {
        if (telestration != null && telestration.getPose() != null)
        {
            setModelMatrix(telestration.getPose());
            setCorrectionMatrix(telestration.getCorrectionMatrix());
        }
        return true;
    }

    /**
     * Public form of doSendUpdateToGSS that holds the read lock so modelMatrix is not rewritten
     * mid-copy; it gives up after 100 ms.
     */
    public void sendUpdateToGSS()
    {
        Lock lock = updateLock.readLock();
        boolean locked = false;
        try
        {
            if(! (locked = lock.tryLock(100, TimeUnit.MILLISECONDS)))
            {
                return;
            }
            doSendUpdateToGSS();
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                lock.unlock();
        }
    }

    /**
     * The shown callers hold updateLock when they call this. Nothing is queued before a pose
     * exists or without a lock session. Floats are widened to Double[] and queued as a pose update
     * with OperationType.REPLACE.
     */
    protected void doSendUpdateToGSS ()
    {
        if(!hasPoseMatrix || lockSession == null)
            return;


        Double matrix[] = new Double[modelMatrix.length];
        for(int index = 0; index < modelMatrix.length; index++)
        {
            matrix[index] = (double)modelMatrix[index];
        }

        lockSession.addChange(TelestrationCommandGenerator.INSTANCE.updatePose(getDrawableType(), getUid(), matrix), TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Same widening as doSendUpdateToGSS, but returned to the caller and done without checking
     * hasPoseMatrix, so before any pose it yields the identity matrix. Null on a 100 ms timeout or
     * an interrupt.
     */
    public Double[] getPoseForGss()
    {
        Lock readLock = updateLock.readLock();
        boolean locked = false;
        try
        {
            if(!(locked = readLock.tryLock(100, TimeUnit.MILLISECONDS)))
            {
                return null;
            }

            Double[] matrix = new Double[16];
            for (int index = 0; index < 16; index++) {
                matrix[index] = (double) modelMatrix[index];
            }
            return matrix;
        }
        catch (InterruptedException ex)
        {
            Timber.v(ex);
        }
        finally
        {
            if(locked)
                readLock.unlock();
        }
        return null;
    }

    /**
     * inverse(model) × cameraPose expresses the camera in the pin's frame, and transforming ORIGIN
     * through it gives the test point. Example: local (0.01, 0.02, 0.01) has height 0.02 and
     * distance ≈ 0.0141, so it collides. Local (0.03, 0.02, 0) fails because 0.03 exceeds the
     * 0.025 radius. Always false before a pose exists.
     */
    public boolean detectCollision(float[] cameraPose)
    {
        boolean collision = false;
        if(hasPoseMatrix) {
            float[] pinPose = modelMatrix;
            float[] pinPoseInv = new float[16];
            Matrix.invertM(pinPoseInv, 0, pinPose, 0);
            float[] mm = new float[16];
            Matrix.multiplyMM(mm, 0, pinPoseInv, 0, cameraPose, 0);
            float r[] = new float[4];
            Matrix.multiplyMV(r, 0, mm, 0, ORIGIN, 0);
            float height = r[1];

            float x = r[0];
            float z = r[2];
            float distance = (float) Math.sqrt(x * x + z * z);
            if (height > BOUND_HEIGHT1 && height < BOUND_HEIGHT2 && distance < BOUND_RADIUS) {
                collision = true;
            }
        }
        return collision;
    }
}
