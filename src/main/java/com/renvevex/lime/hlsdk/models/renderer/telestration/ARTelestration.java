package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.misc.PoseUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import timber.log.Timber;

/**
 * This handles all the shared logic between all AR-base telestrations.<br><br>
 * Some shared logic includes:
 * <ul>
 * <li>GL Buffer manipulations</li>
 * <li>Util calculations</li>
 * <li>Model matrix manipulation</li>
 * <li>World Point calculations and managements</li>
 * </ul>
 */

abstract public class ARTelestration extends TelestrationDrawable {
    /**
     * These timeouts are in milliseconds. Readers give up after 100 and writers after 500.
     */
    public static final long READ_LOCK_TIMEOUT = 100;
    public static final long WRITE_LOCK_TIMEOUT = 500;

    public static final int REQUIRED_ANDROID_API = 24;

    /**
     * The byte size of an single vertex point in the vertex buffer (x,y,z,1)
     */
    public static final int BYTES_PER_VERTEX = 16;

    /**
     * The number of floats needed to represent a vector (x,y,z,1)
     */
    public static final int FLOATS_PER_VERTEX = 4;

    /**
     * The byte size of a single point in the vertex index buffer
     */
    static final int BYTES_PER_VERTEX_INDEX = 2;

    /**
     * The position of the origin in this space (x,y,z,1)
     */
    static final float[] ORIGIN = {0f, 0f, 0f, 1f};

    /** POSE OPERATIONS
     * ---------------------
     * The poseMatrix is a 4x4 matrix representing the pose of this telestration.
     * The invAnchorMatrix is the inverse of the anchor pose at the time the pose was set.<br>
     * The correctionMatrix is the current anchor pose multiplied by the invAnchorMatrix, i.e. the
     * change of the anchor since the pose was set.
     */
    protected float[] poseMatrix = new float[16];
    protected boolean hasPoseMatrix = false;
    protected float[] correctionMatrix = new float[16];
    protected float[] invAnchorMatrix = new float[16];

    /*
    GL buffers
    ----------
    Used when rendering and when retrieving a copy of the vertices.
     */
    FloatBuffer vertices;
    ShortBuffer vertexIndices;
    boolean hasVertices;

    /**
     * Whether this telestration uses the local AR camera or a remote camera. See
     * setupForRemoteCamera() and setupForLocalCamera().
     */
    private boolean useLocalCamera = false;

    private static final float DEFAULT_VIRTUAL_PLANE_DISTANCE = 0.5f;

    /**
     * The WorldPoint mapping of this telestration. The ArrayList is not synchronized;
     * be aware of this when accessing.
     */
    final ArrayList<WorldPoint> worldPoints = new ArrayList<>();
    ArrayList<PointF> imagePoints = new ArrayList<>();

    boolean isFinishedReceivingNewTouchPoints;
    TelestrationLockSession lockSession;
    private WeakReference<ARCamera> cameraReference;
    final boolean isRemoteTelestration;
    protected boolean drawingCompleted = false;

    protected Anchor anchor;
    protected ReadWriteLock updateLock = new ReentrantReadWriteLock();

    public ARTelestration(String drawableType, String tag, int layerId, String colorRefName, boolean isRemote) {
        super(drawableType, tag, layerId, colorRefName);
        isRemoteTelestration = isRemote;
        Matrix.setIdentityM(poseMatrix, 0);
        Matrix.setIdentityM(invAnchorMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    public void setupForRemoteCamera() {
        useLocalCamera = false;
        mInitialized = true;
        Matrix.setIdentityM(poseMatrix, 0);
        hasPoseMatrix = false;
        Matrix.setIdentityM(invAnchorMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
    }

    public void setupForLocalCamera(ARCamera camera) {
        // With a null camera nothing changes, including mInitialized.
        if (camera == null) {
            return;
        }
        // The camera is held weakly, so after it is collected getCamera returns null and every
        // camera-dependent method returns false or null.
        cameraReference = new WeakReference<>(camera);
        useLocalCamera = true;
        Matrix.setIdentityM(poseMatrix, 0);
        hasPoseMatrix = false;
        Matrix.setIdentityM(invAnchorMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        mInitialized = true;
    }

    @Override
    public void tearDown() {
        super.tearDown();
        ARCamera camera = getCamera();
        if (camera != null) {
            Anchor anchorToRemove = anchor;
            if (anchorToRemove != null) {
                // The detach runs as a camera task. If the camera is already gone, the anchor is
                // not detached here.
                camera.executeAsyncTask(anchorToRemove::detach);
                anchor = null;
            }
        }
        cameraReference = null;
        useLocalCamera = false;
        Matrix.setIdentityM(poseMatrix, 0);
        hasPoseMatrix = false;
        Matrix.setIdentityM(invAnchorMatrix, 0);
        Matrix.setIdentityM(correctionMatrix, 0);
        // worldPoints is not synchronized, so clearing it takes its monitor.
        synchronized (worldPoints) {
            worldPoints.clear();
        }
    }


    public FloatBuffer getVertices(ByteOrder byteOrder) {
        FloatBuffer ret = null;
        Lock l = updateLock.readLock();
        boolean locked = false;
        try {
            // Returns null if there are no vertices or the read lock is not acquired within 100
            // ms.
            if (locked = l.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (hasVertices) {
                    vertices.position(0);
                    // A float takes 4 bytes. The copy is a heap buffer in the requested order, and
                    // a null order keeps the ByteBuffer default of big-endian.
                    ByteBuffer buffer = ByteBuffer.allocate(vertices.remaining() * 4);
                    if (byteOrder != null) {
                        buffer.order(byteOrder);
                    }
                    FloatBuffer vertexBuffer = buffer.asFloatBuffer();
                    vertexBuffer.put(vertices);
                    vertexBuffer.position(0);
                    // put moved the source position to the end, so it is reset for rendering and
                    // later copies.
                    vertices.position(0);
                    ret = vertexBuffer;
                }
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
        return ret;
    }

    public void setDrawingCompleted(boolean isDrawingCompleted) {
        this.drawingCompleted = isDrawingCompleted;
    }


    public void sendCorrectionMatrix(TelestrationQueue queue) {
        if (queue == null) {
            return;
        }
        Lock l = updateLock.readLock();
        boolean locked = false;
        try {
            if (locked = l.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Double[] correctionMatrixDoubles = new Double[16];
                for (int i = 0; i < correctionMatrix.length; i++) {
                    correctionMatrixDoubles[i] = (double) correctionMatrix[i];
                }
                // The matrix is sent as boxed doubles with a REPLACE operation.
                queue.addToQueue(TelestrationCommandGenerator.INSTANCE.updateCorrectionMatrix(getDrawableType(), getUid(), correctionMatrixDoubles), TelestrationQueue.OperationType.REPLACE);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
    }

    public void setCorrectionMatrix(float[] matrix) {
        // A null matrix or one shorter than 16 values is ignored.
        if (matrix == null || matrix.length < correctionMatrix.length) {
            return;
        }
        Lock l = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = l.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                System.arraycopy(matrix, 0, correctionMatrix, 0, correctionMatrix.length);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
    }

    public void setFinishedReceivingNewTouchPoints(boolean isFinished) {
        this.isFinishedReceivingNewTouchPoints = isFinished;
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. The lock session completes and the output stream closes 2000 ms after the call,
        // not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Timber.d(">>>andrsdk-342 close the stream and complete lock session: %s", lockSession);
                if(lockSession != null) {
                    lockSession.complete();
                }
                HLGssVideoManager.INSTANCE.getTelestrationCommunicator().finishRelayingOutputStream(getUid());
            }
        },2000);
    }

    public TelestrationLockSession getLockSession() {
        return lockSession;
    }

    protected void updatePose(float[] referenceMatrix, Pose referencePose) {
        if (referenceMatrix == null) {
            return;
        }
        Lock l = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = l.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                doUpdatePose(referenceMatrix, referencePose);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
    }

    /**
     * This must run under the write lock, as updatePose does, because it rewrites the matrices
     * that readers copy.
     */
    protected void doUpdatePose(float[] referenceMatrix, Pose referencePose) {
        System.arraycopy(referenceMatrix, 0, poseMatrix, 0, poseMatrix.length);
        hasPoseMatrix = true;
        // A new pose starts with no drift, so the correction is reset. Later anchor updates are
        // measured against invAnchorMatrix.
        Matrix.setIdentityM(correctionMatrix, 0);
        if (referencePose == null) {
            referencePose = createPose(referenceMatrix);
            Matrix.invertM(invAnchorMatrix, 0, referenceMatrix, 0);
        } else {
            float[] referencePoseMatrix = new float[16];
            referencePose.toMatrix(referencePoseMatrix, 0);
            Matrix.invertM(invAnchorMatrix, 0, referencePoseMatrix, 0);
        }
        // Without a camera the pose is still stored but no anchor is created, so anchor updates
        // leave the correction at identity.
        ARCamera camera = getCamera();
        if (camera == null) {
            return;
        }
        // Any earlier anchor is detached before a new one replaces it, so only one anchor per
        // telestration is tracked.
        Anchor anchorToRemove = anchor;
        if (anchorToRemove != null) {
            anchorToRemove.detach();
            anchor = null;
        }
        anchor = camera.createAnchor(referencePose);
    }

    protected ARCamera getCamera() {
        WeakReference<ARCamera> ref = cameraReference;
        return ref != null ? ref.get() : null;
    }

    /**
     * Validate the ControlPoint has a reasonably valid image point value.
     *
     * @param controlPoint The point to test.
     *
     * @return True if the image point associated with this control point is valid.
     */

    boolean isValidImagePoint(ControlPoint controlPoint) {
        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        PointF imagePoint = controlPoint.getImagePoint();
        // The bounds are inclusive, so x equal to the video width still counts as valid.
        return (imagePoint.x >= 0 && imagePoint.x <= camera.getVideoWidth() && imagePoint.y >= 0 && imagePoint.y <= camera.getVideoHeight());
    }

    private Frame getCurrentFrame() {
        ARCamera camera = getCamera();
        if (camera == null) {
            return null;
        }
        return camera.getCurrentFrame();
    }

    /**
     * Hit tests a hit point using image coordinates. This should be true coordinates of the image
     * itself, not in on-screen view pixels. This may differ in portrait mode.<br><br>
     *
     * The algorithm prefers physical surfaces to feature points. If neither is hit, null is
     * returned.
     *
     * @param imagePoint The point in image coordinate space to test with.
     */
    protected HitResult hitTest(PointF imagePoint) {
        if (imagePoint == null) {
            return null;
        }
        Frame frame = getCurrentFrame();
        if (frame == null) {
            return null;
        }
        // ARCore returns hits nearest first, so the first one that qualifies in each pass is the
        // nearest of its kind.
        List<HitResult> raycastResults = frame.hitTest(imagePoint.x, imagePoint.y);
        HitResult bestHit = null;
        for (HitResult raycastResult : raycastResults) {
            Trackable trackable = raycastResult.getTrackable();
            if (trackable == null) {
                continue;
            }
            if (trackable instanceof Plane) {
                Plane detectedPlane = (Plane) trackable;
                // A plane hit counts only if it falls inside the plane's extents or polygon. Any
                // such plane hit wins over all feature points.
                if (detectedPlane.isPoseInExtents(raycastResult.getHitPose()) || detectedPlane.isPoseInPolygon(raycastResult.getHitPose())) {
                    Timber.d("Found a hit result on a physical plane");
                    bestHit = raycastResult;
                    break;
                }
                continue;
            }
        }
        if (bestHit != null) {
            return bestHit;
        }
        for (HitResult raycastResult : raycastResults) {
            Trackable trackable = raycastResult.getTrackable();
            if (trackable == null) {
                continue;
            }
            if (trackable instanceof Point) {
                Pose camPose = frame.getCamera().getPose();
                Pose hitPose = ((Point) trackable).getPose();
                float[] camPoint = camPose.transformPoint(ORIGIN);
                float[] hitPoint = hitPose.transformPoint(ORIGIN);
                float distance = distance(hitPoint, camPoint);
                // This skips feature points within 0.02, which is 2 cm, of the camera.
                if (distance > 0.020) {
                    Timber.d("Found a hit result on a feature point");
                    bestHit = raycastResult;
                    break;
                }
                continue;
            }
        }
        return bestHit;
    }

    /**
     * Constructs a plane from the camera and ignores the touch point.  This uses the pose matrix
     * from the current environment matrix.  This pose matrix is the camera world pose.
     *
     * @param poseMatrix The output matrix of this plane.
     *
     * @return The result of whether this was successful.
     */

    protected boolean buildVirtualPlane(float[] poseMatrix) {
        if (poseMatrix == null) {
            return false;
        }
        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        ARMetaData data = camera.getCurrentMetaData();
        if (data == null) {
            return false;
        }
        float[] cameraMatrix = new float[16];
        try {
            data.read(() -> System.arraycopy(data.getPoseMatrix(), 0, cameraMatrix, 0, cameraMatrix.length));
        } catch (InterruptedException ex) {
            Timber.d(ex);
            return false;
        }

        // build a plane from the camera.
        float[] xFixMat = new float[16];
        Matrix.setIdentityM(xFixMat, 0);
        // A rotation of 90 degrees about -X turns the plane's local Y normal onto the camera's -Z
        // axis, so the plane faces along the view direction.
        Matrix.rotateM(xFixMat, 0, 90.0f, -1.0f, 0.0f, 0.0f);
        float[] worldPoseMatrix = new float[16];
        Matrix.setIdentityM(worldPoseMatrix, 0);
        // The camera looks down -Z, so this puts the plane 0.5 in front of the camera, which is
        // 0.5 m in ARCore world units.
        Matrix.translateM(worldPoseMatrix, 0, 0, 0, -DEFAULT_VIRTUAL_PLANE_DISTANCE);
        float[] previewWorldPoseMatrix = new float[16];
        // The translation is on the left, so the rotation acts in the plane's own frame and does
        // not move the offset.
        Matrix.multiplyMM(previewWorldPoseMatrix, 0, worldPoseMatrix, 0, xFixMat, 0);

        Matrix.multiplyMM(poseMatrix, 0, cameraMatrix, 0, previewWorldPoseMatrix, 0);
        return true;
    }

    /**
     * Constructs a plane at the position of the hit pose.  This uses the pose matrix from the
     * current environment matrix.  This pose matrix is the camera world pose.
     *
     * @param poseMatrix The output matrix of this plane.
     * @param hitPose    The pose of the hit.
     * @param useHitNorm Whether to use the rotation of the hit pose or a fixed rotation.
     *
     * @return The result of whether this was successful.
     */

    protected boolean buildFeaturePointPlane(float[] poseMatrix, Pose hitPose, boolean useHitNorm) {
        if (hitPose == null || poseMatrix == null) {
            return false;
        }
        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        ARMetaData data = camera.getCurrentMetaData();
        if (data == null) {
            return false;
        }
        float[] cameraMatrix = new float[16];
        try {
            data.read(() -> System.arraycopy(data.getPoseMatrix(), 0, cameraMatrix, 0, cameraMatrix.length));
        } catch (InterruptedException ex) {
            Timber.d(ex);
            return false;
        }
        float[] invCameraMatrix = new float[16];
        Matrix.invertM(invCameraMatrix, 0, cameraMatrix, 0);

        // build a plane from the hit point
        float[] hitMatrix = new float[16];
        hitPose.toMatrix(hitMatrix, 0);
        float[] localPoint = new float[16];
        // The hit is moved into camera space so that only its position there is kept, and the
        // camera matrix at the end moves the built plane back to world space.
        Matrix.multiplyMM(localPoint, 0, invCameraMatrix, 0, hitMatrix, 0);
        float[] localHit = new float[4];
        Matrix.multiplyMV(localHit, 0, localPoint, 0, ORIGIN, 0);
        float[] localRotation = new float[16];
        if (useHitNorm) {
            getRotationMatrix(localRotation, hitMatrix);
        } else {
            Matrix.setIdentityM(localRotation, 0);
            // This is the same fixed orientation as the virtual plane, with its normal along the
            // camera's -Z.
            Matrix.rotateM(localRotation, 0, 90.0f, -1.0f, 0.0f, 0.0f);
        }
        float[] localTranslation = new float[16];
        Matrix.setIdentityM(localTranslation, 0);
        Matrix.translateM(localTranslation, 0, localHit[0], localHit[1], localHit[2]);
        float[] localPoseMatrix = new float[16];
        Matrix.multiplyMM(localPoseMatrix, 0, localTranslation, 0, localRotation, 0);

        Matrix.multiplyMM(poseMatrix, 0, cameraMatrix, 0, localPoseMatrix, 0);
        return true;
    }

    /**
     * Gets the local point from a plane that was previously used for this object.  This is used
     * to get the local coordinate system that should be projected into world space.
     *
     * @param planePose  The pose to get the local point of.
     * @param localPlane The local plane that has been initialized.
     *
     * @return The pose of the local point.
     */

    protected Pose getLocalPointOnPlane(Pose planePose, Pose localPlane) {
        // This expresses localPlane in the frame of planePose.
        return planePose.inverse().compose(localPlane);
    }

    /**
     * Gets the local point from a plane that was previously used for this object.  This is used
     * to get the local coordinate system that should be projected into world space.
     *
     * @param point      The out parameter for the point in the local plane.
     * @param localPlane The local plane that has been initialized.
     * @param localPoint The pose matrix of the point in world space.
     */

    protected void getLocalPointOnPlane(float[] point, float[] localPlane, float[] localPoint) {
        float[] invLocalPlane = new float[16];
        float[] tempPoint = new float[16];
        Matrix.invertM(invLocalPlane, 0, localPlane, 0);
        // The result is localPoint's position in localPlane's frame. A plane at (0,0,-1) and a
        // point at (0.2,0,-1) give (0.2,0,0,1).
        Matrix.multiplyMM(tempPoint, 0, invLocalPlane, 0, localPoint, 0);
        Matrix.multiplyMV(point, 0, tempPoint, 0, ORIGIN, 0);
    }

    /**
     * Gets the pose's rotation matrix. It removes the translation from the pose matrix.
     *
     * @param rotMatrix  The out parameter for the rotation matrix.
     * @param poseMatrix The pose.
     */

    protected void getRotationMatrix(float[] rotMatrix, float[] poseMatrix) {
        float[] localPoint = new float[4];
        float[] localMatrix = new float[16];
        float[] localGizmoInv = new float[16];
        // get rotation matrix by converting the position to an axis system positioned there
        Matrix.multiplyMV(localPoint, 0, poseMatrix, 0, ORIGIN, 0);
        Matrix.setIdentityM(localMatrix, 0);
        Matrix.translateM(localMatrix, 0, localPoint[0], localPoint[1], localPoint[2]);
        Matrix.invertM(localGizmoInv, 0, localMatrix, 0);
        // Multiplying by the inverse of a pure translation to the pose's position leaves only its
        // rotation. For example, a pose translated by (1,2,3) comes out with translation (0,0,0)
        // and the same rotation.
        Matrix.multiplyMM(rotMatrix, 0, localGizmoInv, 0, poseMatrix, 0);
    }

    /**
     * Gets the pose's plane norm vector (0,1,0) relative to the rotation matrix.
     *
     * @param localNorm  The out parameter we stuff the result in.
     * @param poseMatrix The pose plane we are getting the norm of.
     */

    protected void getPlaneNorm(float[] localNorm, float[] poseMatrix) {
        float[] rotationMatrix = new float[16];
        // The rotation matrix has zero translation, so w = 1 adds no offset. The result is the
        // pose's Y axis after rotation.
        float[] up = new float[] {0,1,0,1};
        getRotationMatrix(rotationMatrix, poseMatrix);
        Matrix.multiplyMV(localNorm, 0, rotationMatrix, 0, up, 0);
    }

    /**
     * Ray casts on a plane from a location.  The result is returned in the out parameter location.  This uses
     * the pose matrix from the current environment matrix. This pose matrix is the camera world pose.
     *
     * @param poseMatrix The pose matrix of the plane.
     * @param point      The point that the user screen selected.
     * @param location   The out parameter where the result is stored.
     *
     * @return Whether the operation succeeded.
     */

    protected boolean raycastOnPlane(float[] location, float[] poseMatrix, PointF point) {
        if (location == null || point == null || poseMatrix == null) {
            return false;
        }
        ARCamera camera = getCamera();
        if (camera == null) {
            return false;
        }
        ARMetaData data = camera.getCurrentMetaData();
        if (data == null) {
            return false;
        }
        float[] projMatrix = new float[16];
        float[] viewMatrix = new float[16];
        int[] vpMatrix = new int[] {0, 0, camera.getVideoWidth(), camera.getVideoHeight()};
        try {
            data.read(() -> {
                System.arraycopy(data.getProjectionMatrix(), 0, projMatrix, 0, projMatrix.length);
                System.arraycopy(data.getPoseMatrix(), 0, viewMatrix, 0, viewMatrix.length);
            });
        } catch (InterruptedException ex) {
            Timber.d(ex);
            return false;
        }

        PointF hitPoint = point;
        float[] planeCenterPoint = new float[4];
        float[] planeNormPoint = new float[4];

        // get the plane normal vector and the plane parameters d
        Matrix.multiplyMV(planeCenterPoint, 0, poseMatrix, 0, ORIGIN, 0);
        // The rotation matrix has no translation, so the normal is direction only and is not moved
        // to the plane's position.
        getPlaneNorm(planeNormPoint, poseMatrix);
        // This is d in the plane equation n·p + d = 0, found from the plane's own origin.
        float planeD = -(planeCenterPoint[0] * planeNormPoint[0] + planeCenterPoint[1] * planeNormPoint[1] + planeCenterPoint[2] * planeNormPoint[2]);

        // get the ray from the camera to the background plane in the world
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        float[] rayClipStart = new float[4];
        float[] rayClipEnd = new float[4];
        float[] rayWorldStart = new float[4];
        float[] rayWorldEnd = new float[4];
        float[] rayDirection = new float[3];

        float hitX = hitPoint.x;
        // GL window coordinates start at the bottom left, while image y grows downward, so y is
        // flipped against the viewport height.
        float hitY = vpMatrix[3] - hitPoint.y;
        // Two window depths on the same pixel give two points on one ray. Only the start point and
        // the direction between the two are used. A result other than 1 means the projection could
        // not be inverted.
        if (1 != GLU.gluUnProject(hitX, hitY, 1.0f, modelMatrix, 0, projMatrix, 0, vpMatrix, 0, rayClipStart, 0)) {
            return false;
        }
        // This divides by w to turn the homogeneous result into a Cartesian point before it goes
        // into world space.
        rayClipStart[0] /= rayClipStart[3];
        rayClipStart[1] /= rayClipStart[3];
        rayClipStart[2] /= rayClipStart[3];
        rayClipStart[3] = 1;

        if (1 != GLU.gluUnProject(hitX, hitY, 100.00f, modelMatrix, 0, projMatrix, 0, vpMatrix, 0, rayClipEnd, 0)) {
            return false;
        }
        rayClipEnd[0] /= rayClipEnd[3];
        rayClipEnd[1] /= rayClipEnd[3];
        rayClipEnd[2] /= rayClipEnd[3];
        rayClipEnd[3] = 1;

        // Here the pose matrix is used as the camera-to-world transform, which moves the eye-space
        // ray points into world space.
        Matrix.multiplyMV(rayWorldStart, 0, viewMatrix, 0, rayClipStart, 0);
        Matrix.multiplyMV(rayWorldEnd, 0, viewMatrix, 0, rayClipEnd, 0);
        rayDirection[0] = rayWorldEnd[0] - rayWorldStart[0];
        rayDirection[1] = rayWorldEnd[1] - rayWorldStart[1];
        rayDirection[2] = rayWorldEnd[2] - rayWorldStart[2];

        // get the ray plane intersection parameter 't'
        float a_up = planeNormPoint[0] * rayDirection[0] + planeNormPoint[1] * rayDirection[1] + planeNormPoint[2] * rayDirection[2];
        // A zero dot product means the ray runs parallel to the plane, so there is no single
        // intersection.
        if (a_up == 0) {
            return false;
        }
        float b_up = (planeNormPoint[0] * rayWorldStart[0] + planeNormPoint[1] * rayWorldStart[1] + planeNormPoint[2] * rayWorldStart[2]) + planeD;
        // Putting start + t * direction into the plane equation n·p + d = 0 gives t = -(n·start +
        // d) / (n·direction). For a plane y = 0 with normal (0,1,0) and d = 0, a start at y = 2
        // and a direction with y = -1 give t = 2. The hit is then at y = 0.
        float t = -b_up / a_up;

        // calculate the hit point in world coordinates
        location[0] = rayWorldStart[0] + t * rayDirection[0];
        location[1] = rayWorldStart[1] + t * rayDirection[1];
        location[2] = rayWorldStart[2] + t * rayDirection[2];
        location[3] = 1f;
        return true;
    }

    /**
     * Gets the world point of a pose by transforming the origin with the pose itself.
     *
     * @param pose The pose you want the objects world position to be the origin.
     *
     * @return The world point.
     */

    protected float[] getWorldPointFromPose(Pose pose) {
        if (pose == null) {
            return null;
        }
        return pose.transformPoint(ORIGIN);
    }

    /**
     * Creates a new pose from the current pose matrix. The translation of the pose matrix becomes
     * the position of the pose and the remaining rotation is converted to a quaternion.
     * The provided matrix is only checked for validity.
     *
     * @param transformMatrix The model matrix, which must have at least 16 values.
     */
    protected Pose createPose(float[] transformMatrix) {
        // A matrix with fewer than 16 values gives no pose.
        if (transformMatrix == null || transformMatrix.length < 16) {
            return null;
        }
        // move the pose matrix to a local coordinate system relative to its
        // world position.  It then converts it to a rotation quaternion.
        float[] worldPoint = new float[4];
        float[] localPointMatrix = new float[16];
        float[] invLocalPointMatrix = new float[16];
        float[] localMatrix = new float[16];
        Matrix.multiplyMV(worldPoint, 0, poseMatrix, 0, ORIGIN, 0);
        Matrix.setIdentityM(localPointMatrix, 0);
        Matrix.translateM(localPointMatrix, 0, worldPoint[0], worldPoint[1], worldPoint[2]);
        Matrix.invertM(invLocalPointMatrix, 0, localPointMatrix, 0);
        // The translation is removed so that only the rotation is converted to a quaternion.
        Matrix.multiplyMM(localMatrix, 0, invLocalPointMatrix, 0, poseMatrix, 0);
        float[] composedQuaternion = new float[4];
        PoseUtils.rotationMatrixToQuaternion(composedQuaternion, localMatrix);
        return new Pose(worldPoint, composedQuaternion);
    }

    /**
     * Takes a point array and puts its coordinates within the World Points array list.  Then
     * it returns the new WorldPoint.
     * <p>
     * <b>This method does not change the point array.  It may change the value of worldPoints.</b>
     *
     * @param controlPoint The point coordinates we will create a WorldPoint from.
     *
     * @return The WorldPoint that was created from the point or null if we couldn't.
     */
    protected WorldPoint writeToWorldPoints(float[] controlPoint, ArrayList<WorldPoint> worldPoints) {
        WorldPoint worldPoint = TelestrationUtil.getWorldPointFromArray(controlPoint);
        // If the array cannot be turned into a WorldPoint, nothing is added and no GSS update is
        // sent.
        return worldPoint == null ? null : writeToWorldPoints(worldPoint, worldPoints);
    }

    /**
     * Puts the WorldPoint within the World Points array list.  Then it returns the WorldPoint.
     * <p>
     * <b>It may change the value of worldPoints.</b>
     *
     * @param worldPoint The world point we will store.
     *
     * @return worldPoint or null if we couldn't add to the worldPoints list.
     */
    protected WorldPoint writeToWorldPoints(WorldPoint worldPoint, ArrayList<WorldPoint> worldPoints) {
        if (worldPoints == null) {
            return null;
        }
        // The list is the one passed in, which need not be this.worldPoints, and no lock is taken
        // here. A null list adds nothing and sends nothing to GSS.
        worldPoints.add(worldPoint);
        // add the world point to the stream if there is a lock session.
        if (lockSession != null) {
            updatePointsOnGss(worldPoint);
        }
        return worldPoint;
    }

    /**
     * Implementers of this have their own version of sending data to the GSS server.
     *
     * @param worldPoint A point that should be added to the server.
     */
    void updatePointsOnGss(WorldPoint worldPoint) {

    }

    protected void renderTriangles(Shader shader, Rect rect) {
        if (!hasVertices) {
            return;
        }
        if (vertices == null) {
            return;
        }
        if (vertexIndices == null) {
            return;
        }
        vertices.position(0);
        vertexIndices.position(0);
        int indexCount = vertexIndices.remaining();

        int vertexAttribute = shader.getAttribLocation("a_Position");
        int colorUniform = shader.getUniformLocation("u_Color");

        // Count 1 makes GL read 3 floats from mColor.
        GLES30.glUniform3fv(colorUniform, 1, mColor);
        // A stride of 0 means the 4-float vertices are tightly packed. These GL calls must run on
        // the thread that holds the current GL context.
        GLES30.glVertexAttribPointer(vertexAttribute, FLOATS_PER_VERTEX, GLES30.GL_FLOAT, false, 0, vertices);
        GLES30.glEnableVertexAttribArray(vertexAttribute);

        // Unsigned short indices limit a mesh to 65536 addressable vertices.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, vertexIndices);

        GLES30.glDisableVertexAttribArray(vertexAttribute);
    }

    /**
     * Gets the distance between two points in an 3D euclidean world.
     *
     * @param a The first point.
     * @param b The second point.
     *
     * @return The distance.
     */
    float distance(WorldPoint a, WorldPoint b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    /**
     * Gets the distance between two points in an 3D euclidean world.
     *
     * @param a The first point.
     * @param b The second point.
     *
     * @return The distance.
     */
    float distance(float[] a, float[] b) {
        return (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    /**
     * Allocates and places an float array copy within the vertices block buffer.  The float
     * buffer represents 4 dimensional points in the coordinate space.
     *
     * @param allpoints The float array of point values.  This represents (x,y,z,w) coordinates in
     *                  a multiple of 4 length.
     */
    void copyVertexArrayToBuffer(float[] allpoints) {
        // The buffer size is length / 4 vertices times 16 bytes, so 12 floats give 48 bytes. The
        // length must be a multiple of 4, because the integer division otherwise gives a buffer
        // too small for put. The buffer is direct and in native order because
        // glVertexAttribPointer reads it as native memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(allpoints.length / FLOATS_PER_VERTEX * BYTES_PER_VERTEX).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.position(0);
        buffer.put(allpoints);
        buffer.position(0);
        vertices = buffer;
    }

    /**
     * Allocates an populates the buffer with the short array.
     *
     * @param drawOrder The array of the vertex indices.
     * @param size      The size of the allpoints array.
     */
    void copyVertexIndiciesToBuffer(short[] drawOrder, int size) {
        // size is the length of the float array, so size / 4 is the vertex count. Each of the
        // vertex count minus 2 triangles takes 3 short indices of 2 bytes, which gives 6 bytes per
        // triangle. For example, 40 floats make 10 vertices, 8 triangles, 48 bytes and room for 24
        // shorts. A drawOrder longer than that makes put throw BufferOverflowException.
        ShortBuffer buffer = ByteBuffer.allocateDirect((size / FLOATS_PER_VERTEX - 2) * 6).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.position(0);
        buffer.put(drawOrder);
        buffer.position(0);
        vertexIndices = buffer;
    }

    /**
     * Converts the normalized image plane point to an image point.
     *
     * @param normalizedPoint The normalized point to convert.  This should be a point in a space from [0,1] in both x and y.
     *
     * @return An image point or null if there was an error and the point can not be converted.
     */
    public PointF convertNormalizedPointToImagePoint(PointF normalizedPoint) {
        if (normalizedPoint == null) {
            return null;
        }
        ARCamera camera = getCamera();
        if (camera == null) {
            return null;
        }
        float imageWidth = camera.getVideoWidth();
        float imageHeight = camera.getVideoHeight();
        // The input is not clamped, so values outside [0,1] map outside the image. For example,
        // (0.5,0.25) on a 1920x1080 video gives (960,270).
        return new PointF(normalizedPoint.x * imageWidth, normalizedPoint.y * imageHeight);
    }

    public Double[] getVerticesForGSS() {
        Lock l = updateLock.readLock();
        boolean locked = false;
        try {
            if (locked = l.tryLock(READ_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                FloatBuffer buffer = this.vertices;
                return buffer == null ? null : getVerticesForGSS(buffer);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
        return null;
    }

    public boolean isEmptyVertices() {
        // The field is read once into a local, so a buffer swapped in by another thread cannot
        // change between the null check and limit().
        FloatBuffer vertices = this.vertices;
        return vertices == null || vertices.limit() == 0;
    }

    public boolean isEmptyVertexIndices() {
        ShortBuffer indices = this.vertexIndices;
        return indices == null || indices.limit() == 0;
    }

    /**
     * This gets all the vertices XYZ coordinates in an array of 3 length chunks, while the
     * buffer stores vertices as 4 length chunks.
     *
     * @param vertices The buffer of vertices.
     *
     * @return The double[] of vertices fit for GSS needs.
     */
    static Double[] getVerticesForGSS(FloatBuffer vertices) {
        float[] verts = new float[vertices.remaining()];
        // duplicate() reads from position to limit without moving the caller's buffer position.
        vertices.duplicate().get(verts);
        // Each 4-float vertex becomes 3 doubles, so 8 floats give 6 doubles.
        Double[] ret = new Double[verts.length * 3 / 4];
        int index = 0;
        for (int i = 0; i < verts.length; i++) {
            // Only x, y and z are kept, and w is dropped.
            if ((i % 4) < 3) {
                ret[index++] = (double) verts[i];
            }
        }
        return ret;
    }

    public boolean isUseLocalCamera() {
        return useLocalCamera;
    }

    public boolean onAnchorsUpdated(ARCamera arCamera, Collection<Anchor> anchors) {
        Lock l = updateLock.writeLock();
        boolean locked = false;
        try {
            if (locked = l.tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Returns true only when the anchor is tracking and the correction was recomputed
                // under the write lock.
                return updateFromAnchors(anchors);
            }
        } catch (InterruptedException e) {
            Timber.v(e);
        } finally {
            if (locked) l.unlock();
        }
        return false;
    }

    protected boolean updateFromAnchors(Collection<Anchor> anchors) {
        if (anchors == null) {
            return false;
        }
        Anchor telestrationAnchor = anchor;
        if (telestrationAnchor == null) {
            return false;
        }
        if (!anchors.contains(telestrationAnchor)) {
            return false;
        }
        // Corrections are only applied once drawing is completed. Until then the correction matrix
        // keeps its value.
        if (!drawingCompleted) {
            return false;
        }
        // A stopped anchor can never track again, so it is detached and the correction goes back
        // to identity.
        if (telestrationAnchor.getTrackingState() == TrackingState.STOPPED) {
            telestrationAnchor.detach();
            anchor = null;
            Matrix.setIdentityM(correctionMatrix, 0);
            Timber.d("Anchor stopped and removed");
            return false;
        } else if (telestrationAnchor.getTrackingState() == TrackingState.PAUSED) {
            Timber.d("Anchor paused");
            return false;
        } else if (telestrationAnchor.getTrackingState() == TrackingState.TRACKING) {
            float[] telestrationAnchorMat = new float[16];
            telestrationAnchor.getPose().toMatrix(telestrationAnchorMat, 0);
            // The correction is the current anchor pose times the inverse of the anchor pose when
            // the pose was set. If the anchor has moved +0.1 on x since then, the correction is a
            // translation of +0.1 on x.
            Matrix.multiplyMM(correctionMatrix, 0, telestrationAnchorMat, 0, invAnchorMatrix, 0);
            Timber.d("%s - %s: Pose Updated: %s", getDrawableType(), getUid(), Arrays.toString(correctionMatrix));
            return true;
        }
        return false;
    }

    /**
     * Hook for implementers to update the image point of a control point.
     *
     * @param controlPoint The point to process.
     */
    public void processImagePoint(ControlPoint controlPoint) {

    }
}
