package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Encapsulates and provide ar metadata
 */
public class ARMetaData implements Cloneable {


    ////// MARK: - Constants

    /**
     * Point zero in ar space
     */
    public static final float[] ORIGIN = {0f, 0f, 0f, 1f};


    ////// MARK: - Attributes

    private float[] poseMatrix = new float[16];

    private float[] projectionMatrix = new float[16];

    private float[] viewMatrix = new float[16];

    private float[] projectionViewMatrix = new float[16];

    private boolean mirrorX = false;

    private boolean mirrorY = false;

    private ReadWriteLock accessLock = new ReentrantReadWriteLock();


    ////// MARK: - Factory Methods

    /**
     * Build ARMetaData from a PhotoArMetaData bean
     *
     * @param photoArMetaData must be a valid instance
     * @return a ARMetaData instance
     */
    public static ARMetaData from(PhotoArMetaData photoArMetaData) {
        // A null source gives a null result rather than an identity instance.
        if (photoArMetaData == null)
            return null;

        ARMetaData metaData = new ARMetaData();

        float[] projectionMatrix = photoArMetaData.getProjectionMatrix();
        // A source matrix is copied only if it has at least 16 entries. A null or shorter array
        // leaves the identity set by the constructor.
        if (projectionMatrix != null && projectionMatrix.length >= metaData.projectionMatrix.length)
            System.arraycopy(projectionMatrix, 0, metaData.projectionMatrix, 0, metaData.projectionMatrix.length);

        float[] poseMatrix = photoArMetaData.getPoseMatrix();
        if (poseMatrix != null && poseMatrix.length >= metaData.poseMatrix.length)
            System.arraycopy(poseMatrix, 0, metaData.poseMatrix, 0, metaData.poseMatrix.length);

        metaData.mirrorX = photoArMetaData.isMirrorX();
        metaData.mirrorY = photoArMetaData.isMirrorY();

        // The view is built from the source's own pose array, not from the copied field. A null
        // pose gives an identity view.
        metaData.viewMatrix = buildViewMatrix(photoArMetaData.getPoseMatrix(), photoArMetaData.isMirrorX(), photoArMetaData.isMirrorY());
        // The result is projection × view. With column-major OpenGL matrices, a point is taken
        // into camera space first and then projected.
        Matrix.multiplyMM(metaData.projectionViewMatrix, 0, metaData.projectionMatrix, 0, metaData.viewMatrix, 0);

        return metaData;
    }

    /**
     * Builds the view matrix from a given camera pose matrix
     *
     * @param poseMatrix must be a valid camera pose matrix
     *
     * @return the view matrix
     */
    public static float[] buildViewMatrix(float poseMatrix[], boolean mirrorX, boolean mirrorY) {
        float[] viewMatrix  = new float[16];

        if (poseMatrix == null) {
            Matrix.setIdentityM(viewMatrix, 0);
            return viewMatrix;
        }

        // The mirror is applied in the camera's local frame before inverting. With mirrorX the
        // matrix is scale(-1, 1, 1), which flips the camera's x axis.
        float[] mirrorMatrix  = new float[16];
        Matrix.setIdentityM(mirrorMatrix, 0);

        float scaleX = mirrorX ? -1f : 1f;
        float scaleY = mirrorY ? -1f : 1f;

        Matrix.scaleM(mirrorMatrix, 0, scaleX, scaleY, 1f);

        float[] poseMirrorMatrix = new float[16];
        Matrix.multiplyMM(poseMirrorMatrix, 0, poseMatrix, 0, mirrorMatrix, 0);

        // invert
        Matrix.invertM(viewMatrix, 0, poseMirrorMatrix, 0);

        return viewMatrix;
    }


    ////// MARK: - Instance management

    public interface ARMetaDataReadBlock {
        /**
         * Called for a safe read block -- no alterations allowed!
         */
        public void read();
    }

    /**
     * Updates the ar metadata
     *
     * @param poseMatrix
     * @param projectionMatrix
     * @return reference
     */
    public ARMetaData update(float[] poseMatrix, float projectionMatrix[], float viewMatrix[], boolean mirrorX, boolean mirrorY) throws InterruptedException {
        // A timeout is reported as InterruptedException("TIMEOUT"). tryLock also throws a real
        // InterruptedException if the thread is interrupted while waiting.
        Lock lock = this.accessLock.writeLock();
        boolean acquired = lock.tryLock(1000, TimeUnit.MILLISECONDS);

        if (acquired == false)
            throw new InterruptedException("TIMEOUT");

        try {
            // Each argument must be non-null and hold at least 16 floats, or System.arraycopy
            // throws before any field is left half-written. The view matrix is taken as given, not
            // rebuilt from the pose and mirror flags.
            System.arraycopy(poseMatrix, 0, this.poseMatrix, 0, this.poseMatrix.length);
            System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, this.projectionMatrix.length);
            System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, this.viewMatrix.length);
            Matrix.multiplyMM(this.projectionViewMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;

            // The snapshot is taken under the same write lock, so it matches exactly this update.
            return doClone();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Waits at most one second for the read lock.
     */
    public void read(ARMetaDataReadBlock readBlock) throws InterruptedException {
        read(readBlock, 1000);
    }

    /**
     * Provide a read block for safely reading from this instance
     *
     * Behind the scenes a read lock is used to perform the read.
     *
     * @param readBlock must be a valid block conforming to {@link ARMetaDataReadBlock}
     * @param timeoutMillis timeout to woth
     * @throws {@link InterruptedException} if timeout expires
     */
    public void read(ARMetaDataReadBlock readBlock, long timeoutMillis) throws InterruptedException {
        // Several readers may hold this lock at once. The block must not call update on this
        // instance, because a read lock cannot be upgraded; the write tryLock would time out.
        Lock lock = this.accessLock.readLock();
        boolean acquired = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);

        if (acquired == false)
            throw new InterruptedException("TIMEOUT");

        try {
            readBlock.read();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public Object clone() {
        Object clone = null;

        // Unlike read and update, this waits for the lock without a timeout.
        Lock lock = this.accessLock.readLock();
        lock.lock();
        try {
            clone = doClone();
        }
        finally {
            lock.unlock();
        }

        return clone;
    }

    /**
     * The caller must hold the lock; it makes a deep copy so the clone shares no arrays.
     */
    private ARMetaData doClone() {
        ARMetaData clone = new ARMetaData();

        System.arraycopy(this.poseMatrix, 0, clone.poseMatrix, 0, this.poseMatrix.length);
        System.arraycopy(this.projectionMatrix, 0, clone.projectionMatrix, 0, this.projectionMatrix.length);
        System.arraycopy(this.viewMatrix, 0, clone.viewMatrix, 0, this.viewMatrix.length);
        System.arraycopy(this.projectionViewMatrix, 0, clone.projectionViewMatrix, 0, this.projectionViewMatrix.length);
        clone.mirrorX = this.mirrorX;
        clone.mirrorY = this.mirrorY;

        return clone;
    }

    public ARMetaData() {
        // All matrices start as identity, so an instance that was never updated transforms
        // nothing.
        Matrix.setIdentityM(this.poseMatrix, 0);
        Matrix.setIdentityM(this.projectionMatrix, 0);
        Matrix.setIdentityM(this.viewMatrix, 0);
        Matrix.setIdentityM(this.projectionViewMatrix, 0);
    }


    ////// MARK: - Getters and setters

    /**
     * Get the pose matrix
     *
     * @return pose matrix
     */
    public float[] getPoseMatrix() { return poseMatrix; }

    /**
     * Get the projection matrix
     *
     * @return projection matrix
     */
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * Get the view matrix
     *
     * @return view matrix
     */
    public float[] getViewMatrix() { return viewMatrix; }

    /**
     * Get the projection view matrix
     *
     * @return projection view matrix
     */
    public float[] getProjectionViewMatrix() {
        return projectionViewMatrix;
    }

    /**
     * Returns true if metadata expects x axis mirroring
     *
     * @return same
     */
    public boolean isMirrorX() {
        return mirrorX;
    }

    /**
     * Returns true if metadata expects y axis mirroring
     *
     * @return same
     */
    public boolean isMirrorY() {
        return mirrorY;
    }
}
