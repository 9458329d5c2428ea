/*
 * Keeps the AR telestration drawables (curves, arrows and push pins) in three maps keyed by each
 * drawable's uid, and draws them into the video frame with OpenGL ES 3. The lifecycle is setup,
 * then any number of resume and pause calls, then tearDown. setup allocates the matrices and
 * registers for events; resume and pause create and drop the shader references. Each render call
 * first refreshes the transform and the AR view, projection and pose matrices from
 * HLGssVideoManager when they are stale, then re-smooths dirty curves and draws everything with
 * depth testing. Creating a local drawable locks the AR camera's current frame, and the lock is
 * released once no curve or arrow is still being drawn. Anchor updates gather the drawables that
 * changed and send their correction commands in one batch through the telestration communicator.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TelestrationModelAR {
    /**
     * Entries are stored under getUid(), while the get and remove methods look them up by the
     * string they are given. A put with a uid that is already present replaces the old entry,
     * which is not torn down here.
     */
    private HashMap<String, ARTelestrationDrawableCurve> arCurves = new HashMap<>();
    private HashMap<String, ARTelestrationDrawableArrow> arArrows = new HashMap<>();
    private HashMap<String, ARTelestrationDrawablePushPin> arPushPins = new HashMap<>();

    /**
     * A weak reference, so this model does not keep the camera alive. getARCamera() returns null
     * after the camera is collected or after setARCamera(null), and every caller checks for that
     * or passes it on.
     */
    private WeakReference<ARCamera> cameraReference;

    /**
     * Both shaders are null before setup or resume and after pause. The public render entry
     * returns early when the telestration shader is null.
     */
    private Shader arTelestrationShader = null;
    private Shader arPushPinShader = null;

    /**
     * Starts true, so the first updateTelestrationCoordinates call builds arTransformMatrix;
     * afterwards only triggerUpdate sets it again.
     */
    private boolean needUpdateTelestrations = true;
    /**
     * This field is private and is only set to identity in setup, so curves and arrows are always
     * drawn with an identity model matrix.
     */
    private float[] arModelMatrix;
    private float[] arViewMatrix;
    private float[] arProjectionMatrix;
    /**
     * The photo transform wrapped into clip space by updateMVPMatrix; it is written in place, so
     * it must be allocated by setup first.
     */
    private float[] arTransformMatrix;
    /**
     * Timestamp of the last AR metadata applied. Because it is 0 after setup, the first enabled
     * frame with any positive update time copies the matrices.
     */
    private long arMatrixUpdateTime;
    /**
     * The camera pose from the AR metadata. It gives the u_ViewPos uniform and is the pose each
     * push pin is tested against in detectCollision.
     */
    private float[] arCameraPoseMatrix;
    /**
     * The camera pose shifted by a fixed offset in updateARMetaData; its transformed origin
     * becomes u_LightPos.
     */
    private float[] arLightPoseMatrix;

    /**
     * Loaded lazily from the thumbtack raw resource on the first push-pin render. It stays null,
     * and loading is retried on the next frame, if loading throws.
     */
    private ARPushPinGLModel arPushPinGLModel;

    public void setARCamera(ARCamera camera) {
        if(camera == null) {
            cameraReference = null;
        } else {
            cameraReference = new WeakReference<>(camera);
        }
    }

    public ARCamera getARCamera() {
        return cameraReference == null ? null : cameraReference.get();
    }

    /**
     * Must run before any render or update call, because updateARMetaData and updateMVPMatrix
     * write into these arrays in place. Calling it twice without tearDown makes EventBus throw,
     * since the subscriber would already be registered.
     */
    public synchronized void setup() {
        Timber.v("setup");
        createShaders();

        EventBus.getDefault().register(this);

        arProjectionMatrix = new float[16];
        Matrix.setIdentityM(arProjectionMatrix, 0);

        arModelMatrix = new float[16];
        Matrix.setIdentityM(arModelMatrix, 0);

        arViewMatrix = new float[16];
        Matrix.setIdentityM(arViewMatrix, 0);

        arCameraPoseMatrix = new float[16];
        Matrix.setIdentityM(arCameraPoseMatrix, 0);

        arLightPoseMatrix = new float[16];
        Matrix.setIdentityM(arLightPoseMatrix, 0);

        arTransformMatrix = new float[16];
        Matrix.setIdentityM(arTransformMatrix, 0);

        arMatrixUpdateTime = 0;
    }

    /**
     * Fetches the shaders again from the shared shader manager by name, so rendering resumes after
     * a pause.
     */
    public void resume() {
        Timber.v("resume");
        createShaders();
    }

    /**
     * Only drops the references; no GL program is deleted here.
     */
    public void pause() {
        Timber.v("pause");
        destroyShaders();
    }

    /**
     * clear() runs first so each drawable is torn down before the shaders they were drawn with are
     * dropped. Unregistering stops PhotoTransformationMatrixChangedEvent from reaching this
     * instance afterwards.
     */
    public synchronized void tearDown() {
        Timber.v("tearDown");
        clear();

        if (null != arPushPinGLModel) {
            arPushPinGLModel.tearDown();
            arPushPinGLModel = null;
        }

        destroyShaders();
        EventBus.getDefault().unregister(this);

        arProjectionMatrix = null;
        arTransformMatrix = null;

        arMatrixUpdateTime = 0;
    }

    /**
     * Each non-null drawable is torn down before its map is emptied. Unlike removeDrawable, this
     * does not revisit the camera frame lock.
     */
    public synchronized void clear() {
        StreamSupport.stream(arCurves.values()).filter(curve -> Objects.nonNull(curve)).forEach(TelestrationDrawable::tearDown);
        arCurves.clear();

        StreamSupport.stream(arArrows.values()).filter(arrow -> Objects.nonNull(arrow)).forEach(TelestrationDrawable::tearDown);
        arArrows.clear();

        StreamSupport.stream(arPushPins.values()).filter(pp -> Objects.nonNull(pp)).forEach(TelestrationDrawable::tearDown);
        arPushPins.clear();
    }

    /**
     * The order of steps matters. Matrices are refreshed first so smoothing and drawing use this
     * frame's values; then only curves flagged as needing an update are run through CurveSmoother
     * against the current video rect and unflagged. Finally everything is drawn with the member
     * matrices.
     */
    public synchronized void renderARTelestrations(Rect videoRect) {
        updateTelestrationCoordinates(videoRect);

        StreamSupport.stream(arCurves.values()).forEach(curve -> {
            if (curve.isNeedsUpdate()) {
                CurveSmoother.processPoints(curve, videoRect);
                curve.setNeedsUpdate(false);
            }
        });

        renderARTelestrations(videoRect,
                arViewMatrix,
                arProjectionMatrix,
                arTransformMatrix);
    }

    /**
     * An overload for callers that supply their own view, projection and transform; the model
     * matrix is always arModelMatrix. With GL_LESS, the nearest fragment wins among curves, arrows
     * and pins. Depth testing is switched off again so later drawing in the frame is not depth
     * tested.
     */
    public synchronized void renderARTelestrations(Rect videoRect, float[] viewMatrix, float[] perspectiveMatrix, float[] transformMatrix) {
        if(arTelestrationShader == null) {
            return;
        }

        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthFunc(GLES30.GL_LESS);

        Shader shader = arTelestrationShader;
        setupARTelestrationShader(shader, arModelMatrix, viewMatrix, perspectiveMatrix, transformMatrix);
        StreamSupport.stream(arCurves.values()).forEach(curve -> curve.render(shader, videoRect));
        StreamSupport.stream(arArrows.values()).forEach(arrow -> arrow.render(shader, videoRect));

        renderARPushPins(videoRect, viewMatrix, perspectiveMatrix, transformMatrix);

        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * This method is not synchronized itself; the synchronized render overload calls it. The
     * model's attribute arrays are bound once for all pins and unbound after the loop. A pin is
     * drawn only if canRender() is true and it does not collide with the current camera pose.
     */
    public void renderARPushPins(Rect videoRect, float[] viewMatrix, float[] perspectiveMatrix, float[] transformMatrix) {
        if(null == arPushPinGLModel) {
            Resources resources = HLGssVideoManager.INSTANCE.getContext().getResources();
            // try-with-resources closes the raw resource stream whether or not loading succeeds.
            // Any exception is logged and leaves the model null.
            try (InputStream inputStream = resources.openRawResource(R.raw.thumbtack)){
                arPushPinGLModel = ARPushPinGLModel.load(inputStream);
            } catch (Exception exception) {
                Timber.e(exception, "Cannot load the push pin model");
            }
        }

        if(null == arPushPinGLModel) {
            return;
        }

        Shader shader = arPushPinShader;
        setupARPushPinShader(shader, viewMatrix, perspectiveMatrix, transformMatrix);
        int positionHandle = shader.getAttribLocation("a_Position");
        int normalHandle = shader.getAttribLocation("a_Normal");
        arPushPinGLModel.bind(positionHandle, normalHandle);
        StreamSupport.stream(arPushPins.values()).forEach(pushPin -> {
            if(pushPin.canRender() && !pushPin.detectCollision(arCameraPoseMatrix)) {
                arPushPinGLModel.render(pushPin, shader, videoRect);
            }
        });
       arPushPinGLModel.unbind(positionHandle, normalHandle);
    }

    /**
     * Counts drawables still being drawn as well as finished ones.
     */
    public synchronized boolean hasTelestration() {
        return arCurves.size() > 0 || arArrows.size() > 0 || arPushPins.size() > 0;
    }

    /**
     * Each shader is fetched from the shader manager by a name and its vertex and fragment raw
     * resources.
     */
    private void createShaders() {
        arTelestrationShader = RenderModel.INSTANCE.getShaderManager().createShader(
                "ar_telestration",
                R.raw.ar_telestration_solidcolor_vert,
                R.raw.ar_telestration_solidcolor_frag);
        arPushPinShader = RenderModel.INSTANCE.getShaderManager().createShader(
                "ar_push_pin",
                R.raw.ar_push_pin_vert,
                R.raw.ar_push_pin_frag);
    }

    private void destroyShaders() {
        arTelestrationShader = null;
        arPushPinShader = null;
    }

    /**
     * Only sets a flag; the transform is rebuilt on the next updateTelestrationCoordinates call,
     * on the render path.
     */
    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        triggerUpdate();
    }

    /**
     * Searches curves, then arrows, then push pins, and removes only the first match. It returns
     * null when the uid is in none of them. Each get and remove takes the lock separately.
     */
    public TelestrationDrawable removeDrawable(String messageUid) {
        if(getARCurve(messageUid) != null) {
            return removeARCurve(messageUid);
        }

        if(getARArrow(messageUid) != null) {
            return removeARArrow(messageUid);
        }

        if(getARPushPin(messageUid) != null) {
            return removeARPushPin(messageUid);
        }

        return null;
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding this instance's lock and
     * cannot modify the map.
     */
    public synchronized Collection<ARTelestrationDrawableArrow> getARArrows() {
        return new ArrayList<>(arArrows.values());
    }

    public synchronized Collection<ARTelestrationDrawableCurve> getARCurves() {
        return new ArrayList<>(arCurves.values());
    }

    public synchronized Collection<ARTelestrationDrawablePushPin> getARPushPins() {
        return new ArrayList<>(arPushPins.values());
    }

    /**
     * Not synchronized; it only writes the flag that updateTelestrationCoordinates reads.
     */
    void triggerUpdate() { needUpdateTelestrations = true; }

    /**
     * There are two independent refreshes: the flag rebuilds the transform, and a newer AR matrix
     * timestamp copies the metadata matrices. The timestamp advances even if updateARMetaData
     * returns early on a null rect or metadata, or logs an interrupt. That metadata is then not
     * retried until a newer timestamp arrives.
     */
    public synchronized void updateTelestrationCoordinates(Rect videoRect) {
        if(needUpdateTelestrations) {
            updateMVPMatrix(videoRect);
            needUpdateTelestrations = false;
        }

        if(HLGssVideoManager.INSTANCE.isArTelestrationEnabled()) {
            long matrixUpdateTime = HLGssVideoManager.INSTANCE.getArMatrixUpdateTime();
            if(arMatrixUpdateTime < matrixUpdateTime) {
                updateARMetaData(HLGssVideoManager.INSTANCE.getArMetaData(), videoRect);
                arMatrixUpdateTime = matrixUpdateTime;
            }
        }
    }

    /**
     * When AR is disabled, arTransformMatrix keeps its previous value. Otherwise it becomes
     * S(2)·T(-0.5)·P·T(0.5)·S(0.5): clip coordinates from -1 to 1 are mapped to 0 to 1, the photo
     * transform P is applied, and the result is mapped back. For example, with P as identity, x =
     * -1 goes to -0.5, then 0, then 0, then -0.5, then -1, so the whole result is identity.
     */
    public synchronized void updateMVPMatrix(Rect videoRect) {
        if(HLGssVideoManager.INSTANCE.isArTelestrationEnabled()) {  // AR enabled for current frame
            float[] photoTransformMatrix = TelestrationUtil.updatePhotoTransformMatrix(videoRect);

            // This is an alias of arTransformMatrix, not a copy, so every step below accumulates
            // in the same array.
            float[] transformMatrix=arTransformMatrix;
            float [] translateMatrix =  new float[16];

            Matrix.setIdentityM(arTransformMatrix, 0);

            // scale by half
            Matrix.setIdentityM(translateMatrix, 0);
            Matrix.scaleM(translateMatrix, 0, 0.5f, 0.5f, 1);
            // clone() is needed because android.opengl.Matrix.multiplyMM gives undefined results
            // when the output array overlaps an input.
            Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, transformMatrix.clone(), 0);

            // translate by half
            Matrix.setIdentityM(translateMatrix, 0);
            Matrix.translateM(translateMatrix, 0, 0.5f, 0.5f, 0);
            Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, transformMatrix.clone(), 0);

            // P is multiplied on the left of the scale and translate built so far, so it acts
            // after the coordinates have been moved into the 0 to 1 range.
            Matrix.multiplyMM(arTransformMatrix, 0, photoTransformMatrix, 0, transformMatrix.clone(), 0);

            // translate back by half
            Matrix.setIdentityM(translateMatrix, 0);
            Matrix.translateM(translateMatrix, 0, -0.5f, -0.5f, 0);
            Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, transformMatrix.clone(), 0);

            // scale back to -1 to 1
            Matrix.setIdentityM(translateMatrix, 0);
            Matrix.scaleM(translateMatrix, 0, 2, 2, 1);
            Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, transformMatrix.clone(), 0);

            Timber.d("AR Matrix: " + Arrays.toString(photoTransformMatrix) + ", " + Arrays.toString(arTransformMatrix));
        }
    }


    /**
     * A null shader is skipped silently. transpose is false because android.opengl.Matrix stores
     * matrices column-major, as GLSL expects.
     */
    protected void setupARTelestrationShader(Shader shader, float[] modelMatrix, float[] viewMatrix, float[] perspectiveMatrix, float[] transformationMatrix) {
        if(shader == null) {
            return;
        }

        RenderModel.INSTANCE.getShaderManager().activateShader(shader, false);

        //Pass the matrices to the shader
        FloatBuffer modelBuffer = FloatBuffer.wrap(modelMatrix);
        int modelMatrixHandle = shader.getUniformLocation("u_ModelMatrix");
        GLES30.glUniformMatrix4fv(modelMatrixHandle, 1, false, modelBuffer);

        FloatBuffer viewBuffer = FloatBuffer.wrap(viewMatrix);
        int viewMatrixHandle = shader.getUniformLocation("u_ViewMatrix");
        GLES30.glUniformMatrix4fv(viewMatrixHandle, 1, false, viewBuffer);

        FloatBuffer projectionBuffer = FloatBuffer.wrap(perspectiveMatrix);
        int projectionMatrixHandle = shader.getUniformLocation("u_ProjectionMatrix");
        GLES30.glUniformMatrix4fv(projectionMatrixHandle, 1, false, projectionBuffer);

        FloatBuffer transformationBuffer = FloatBuffer.wrap(transformationMatrix);
        int transformationMatrixHandle = shader.getUniformLocation("u_TransformationMatrix");
        GLES30.glUniformMatrix4fv(transformationMatrixHandle, 1, false, transformationBuffer);
    }

    /**
     * Activates the program with glUseProgram directly rather than through the shader manager.
     * Besides the three matrices, it uploads light and eye positions and fixed lighting constants.
     */
    protected void setupARPushPinShader(Shader shader, float[] viewMatrix, float[] perspectiveMatrix, float[] transformationMatrix) {
        final int program = shader.program();
        GLES30.glUseProgram(program);

        FloatBuffer viewBuffer = FloatBuffer.wrap(viewMatrix);
        int viewMatrixHandle = shader.getUniformLocation("u_ViewMatrix");
        GLES30.glUniformMatrix4fv(viewMatrixHandle, 1, false, viewBuffer);

        FloatBuffer projectionBuffer = FloatBuffer.wrap(perspectiveMatrix);
        int projectionMatrixHandle = shader.getUniformLocation("u_ProjectionMatrix");
        GLES30.glUniformMatrix4fv(projectionMatrixHandle, 1, false, projectionBuffer);

        FloatBuffer transformationBuffer = FloatBuffer.wrap(transformationMatrix);
        int transformationMatrixHandle = shader.getUniformLocation("u_TransformationMatrix");
        GLES30.glUniformMatrix4fv(transformationMatrixHandle, 1, false, transformationBuffer);

        float[] lightPose = new float[4];
        // Transforms ARTelestration.ORIGIN by each pose. glUniform3fv then reads only the first
        // three of the four components.
        Matrix.multiplyMV(lightPose, 0, arLightPoseMatrix, 0, ARTelestration.ORIGIN, 0);

        float[] cameraPose = new float[4];
        Matrix.multiplyMV(cameraPose, 0, arCameraPoseMatrix, 0, ARTelestration.ORIGIN, 0);

        FloatBuffer lightPosePoseBuffer = FloatBuffer.wrap(lightPose);
        int lightPosePoseHandle = shader.getUniformLocation("u_LightPos");
        GLES30.glUniform3fv(lightPosePoseHandle, 1, lightPosePoseBuffer);

        FloatBuffer cameraPosePoseBuffer = FloatBuffer.wrap(cameraPose);
        int cameraPosePoseHandle = shader.getUniformLocation("u_ViewPos");
        GLES30.glUniform3fv(cameraPosePoseHandle, 1, cameraPosePoseBuffer);

        // The ambient, diffuse and specular coefficients and the shininess exponent are constants;
        // only the light and view positions change per frame.
        int ambientCoefficientHandle = shader.getUniformLocation("u_AmbientCoefficient");
        GLES30.glUniform1f(ambientCoefficientHandle, 0.4f);

        FloatBuffer ambientColorBuffer = FloatBuffer.wrap(ARPushPinGLModel.AMBIENT_COLOR);
        int ambientColorHandle = shader.getUniformLocation("u_AmbientColor");
        GLES30.glUniform3fv(ambientColorHandle, 1, ambientColorBuffer);

        int diffuseCoefficientHandle = shader.getUniformLocation("u_DiffuseCoefficient");
        GLES30.glUniform1f(diffuseCoefficientHandle, 1.0f);

        int specularCoefficientHandle = shader.getUniformLocation("u_SpecularCoefficient");
        GLES30.glUniform1f(specularCoefficientHandle, 1.0f);

        FloatBuffer specularColorBuffer = FloatBuffer.wrap(ARPushPinGLModel.SPECULAR_COLOR);
        int specularColorHandle = shader.getUniformLocation("u_SpecularColor");
        GLES30.glUniform3fv(specularColorHandle, 1, specularColorBuffer);

        int shininessHandle = shader.getUniformLocation("u_Shininess");
        GLES30.glUniform1f(shininessHandle, 32.0f);
    }

    /**
     * Builds a horizontal correction for the aspect mismatch between the receiver and the local
     * video rect. For example, a receiver ratio of 16:9 (1.778) over a local 4:3 rect (1.333)
     * gives scaleRatio 1.333, which stretches clip x by that factor.
     */
    private void updateARMetaData(ARMetaData metaData, Rect videoRect) {
        if(videoRect == null || metaData == null) {
            return;
        }

        float aspectRatio = (float) videoRect.width() / videoRect.height();
        float receiverAspectRatio = TelestrationUtil.getReceiverAspectRatio();

        float scaleRatio = receiverAspectRatio / aspectRatio;

        final float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleRatio, 1, 1);

        final float[] translateMatrix = new float[16];
        Matrix.setIdentityM(translateMatrix, 0);
        // Left-multiplying the pose by this translation offsets the light by 0.2 along the world x
        // and y axes from the camera position.
        Matrix.translateM(translateMatrix, 0, 0.2f, 0.2f, 0);

        try {
            // All four matrices are written inside the callback passed to metaData.read, which
            // declares InterruptedException. If it is interrupted, the error is logged and the
            // matrices may keep their older values.
            metaData.read(() -> {
                Matrix.multiplyMM(arProjectionMatrix, 0, scaleMatrix, 0, metaData.getProjectionMatrix(), 0);
                System.arraycopy(metaData.getViewMatrix(), 0, arViewMatrix, 0, arViewMatrix.length);
                System.arraycopy(metaData.getPoseMatrix(), 0, arCameraPoseMatrix, 0, arCameraPoseMatrix.length);

                Matrix.multiplyMM(arLightPoseMatrix, 0, translateMatrix, 0, metaData.getPoseMatrix(), 0);
            });
        } catch (InterruptedException e) {
            Timber.e(e, "Cannot update the AR meta data");
        }
    }

    /**
     * A convenience overload that passes the local participant's id, a null messageUid and flags
     * 1.
     */
    public synchronized ARTelestrationDrawableCurve newLocalARCurve(String pageId, TelestrationLockSession lockSession) {
        return newLocalARCurve(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Creates an editable (readOnly false) curve bound to the local camera, which may be null. It
     * then locks the camera's current frame until drawing finishes.
     */
    public synchronized
    ARTelestrationDrawableCurve newLocalARCurve(String userId,
                                                String messageUid,
                                                int flags,
                                                String pageId,
                                                TelestrationLockSession lockSession) {

        ARTelestrationDrawableCurve curve =  newARCurve(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                false);

        curve.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(curve);

        return curve;
    }

    /**
     * Despite the remote role, the userId here is also the local participant's id.
     */
    public synchronized ARTelestrationDrawableCurve newRemoteARCurve(String pageId,
                                                                     TelestrationLockSession lockSession) {
        return newRemoteARCurve(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Creates a read-only curve set up for a remote camera. No frame lock is taken for it.
     */
    public synchronized
    ARTelestrationDrawableCurve newRemoteARCurve(String userId,
                                                 String messageUid,
                                                 int flags,
                                                 String pageId,
                                                 TelestrationLockSession lockSession) {

        ARTelestrationDrawableCurve curve =  newARCurve(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                true);

        curve.setupForRemoteCamera();

        return curve;
    }

    /**
     * Delegates with a null list of initial points.
     */
    public synchronized
    ARTelestrationDrawableCurve newARCurve(String userId,
                                           String messageUid,
                                           int flags,
                                           String pageId,
                                           TelestrationLockSession lockSession,
                                           boolean readOnly) {

        return newARCurve(
                userId,
                messageUid,
                null,
                flags,
                pageId,
                lockSession,
                readOnly);
    }

    /**
     * The curve is put in the map before its setup() runs. The creation event is posted while this
     * lock is still held, so subscribers delivered on the posting thread run inside it.
     */
    public synchronized
    ARTelestrationDrawableCurve newARCurve(String userId,
                                           String messageUid,
                                           List<WorldPoint> initialPoints,
                                           int flags,
                                           String pageId,
                                           TelestrationLockSession lockSession,
                                           boolean readOnly) {

        ARTelestrationDrawableCurve curve =  new ARTelestrationDrawableCurve(
                userId,
                messageUid,
                initialPoints,
                flags,
                pageId,
                lockSession,
                readOnly);

        arCurves.put(curve.getUid(), curve);
        curve.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());

        return curve;
    }

    /**
     * The removed curve is returned without being torn down; the caller becomes responsible for
     * it. Removing an unfinished curve can let the frame lock go, so the lock is re-evaluated only
     * when something was actually removed.
     */
    public synchronized ARTelestrationDrawableCurve removeARCurve(String messageUid) {
        ARTelestrationDrawableCurve curve = arCurves.remove(messageUid);
        if(curve != null) {
            updateARCameraCurrentFrameLock();
        }

        return curve;
    }

    public synchronized ARTelestrationDrawableCurve getARCurve(String messageUid) {
        return arCurves.get(messageUid);
    }

    /**
     * Same defaults as the curve overload: local participant id, null messageUid and flags 1.
     */
    public synchronized ARTelestrationDrawableArrow newLocalARArrow(String pageId, TelestrationLockSession lockSession) {
        return newLocalARArrow(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Editable arrow bound to the local camera; it takes the frame lock like a local curve.
     */
    public synchronized
    ARTelestrationDrawableArrow newLocalARArrow(String userId,
                                                String messageUid,
                                                int flags,
                                                String pageId,
                                                TelestrationLockSession lockSession) {

        ARTelestrationDrawableArrow arrow =  newARArrow(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                false);

        arrow.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(arrow);

        return arrow;
    }

    public synchronized ARTelestrationDrawableArrow newRemoteARArrow(String pageId,
                                                                     TelestrationLockSession lockSession) {
        return newRemoteARArrow(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Read-only arrow for a remote camera, with no frame lock.
     */
    public synchronized
    ARTelestrationDrawableArrow newRemoteARArrow(String userId,
                                                 String messageUid,
                                                 int flags,
                                                 String pageId,
                                                 TelestrationLockSession lockSession) {

        ARTelestrationDrawableArrow arrow =  newARArrow(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                true);

        arrow.setupForRemoteCamera();

        return arrow;
    }

    /**
     * Arrows have no initial-points variant; otherwise this follows the curve path: put in the
     * map, then setup, then the creation event.
     */
    public synchronized
    ARTelestrationDrawableArrow newARArrow(String userId,
                                           String messageUid,
                                           int flags,
                                           String pageId,
                                           TelestrationLockSession lockSession,
                                           boolean readOnly) {

        ARTelestrationDrawableArrow arrow =  new ARTelestrationDrawableArrow(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                readOnly);

        arArrows.put(arrow.getUid(), arrow);
        arrow.setup();
        EventBus.getDefault().post(new TelestrationCreatedEvent());

        return arrow;
    }

    /**
     * Returns the arrow without tearing it down, and re-evaluates the frame lock only on a real
     * removal.
     */
    public synchronized ARTelestrationDrawableArrow removeARArrow(String messageUid) {
        ARTelestrationDrawableArrow arrow = arArrows.remove(messageUid);
        if(arrow != null) {
            updateARCameraCurrentFrameLock();
        }

        return arrow;
    }

    public synchronized ARTelestrationDrawableArrow getARArrow(String messageUid) {
        return arArrows.get(messageUid);
    }

    /**
     * Local participant id, null messageUid and flags 1, as for curves and arrows.
     */
    public synchronized ARTelestrationDrawablePushPin newLocalARPushPin(String pageId, TelestrationLockSession lockSession) {
        return newLocalARPushPin(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Editable pin bound to the local camera, which also takes the frame lock if the pin is
     * unfinished.
     */
    public synchronized
    ARTelestrationDrawablePushPin newLocalARPushPin(String userId,
                                                    String messageUid,
                                                    int flags,
                                                    String pageId,
                                                    TelestrationLockSession lockSession) {

        ARTelestrationDrawablePushPin pushPin =  newARPushPin(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                false);

        pushPin.setupForLocalCamera(getARCamera());
        beginDrawingARTelestration(pushPin);

        return pushPin;
    }

    public synchronized ARTelestrationDrawablePushPin newRemoteARPushPin(String pageId,
                                                                         TelestrationLockSession lockSession) {
        return newRemoteARPushPin(
                HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),
                null,
                1,
                pageId,
                lockSession);
    }

    /**
     * Read-only pin for a remote camera, with no frame lock.
     */
    public synchronized
    ARTelestrationDrawablePushPin newRemoteARPushPin(String userId,
                                                     String messageUid,
                                                     int flags,
                                                     String pageId,
                                                     TelestrationLockSession lockSession) {

        ARTelestrationDrawablePushPin pushPin =  newARPushPin(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                true);

        pushPin.setupForRemoteCamera();

        return pushPin;
    }

    public synchronized
    ARTelestrationDrawablePushPin newARPushPin(String userId,
                                               String messageUid,
                                               int flags,
                                               String pageId,
                                               TelestrationLockSession lockSession,
                                               boolean readOnly) {

        ARTelestrationDrawablePushPin pushPin =  new ARTelestrationDrawablePushPin(
                userId,
                messageUid,
                flags,
                pageId,
                lockSession,
                readOnly);

        // Unlike curves and arrows, the pin's setup() runs before it is put in the map.
        pushPin.setup();
        arPushPins.put(pushPin.getUid(), pushPin);
        EventBus.getDefault().post(new TelestrationCreatedEvent());

        return pushPin;
    }

    /**
     * The returned pin is not torn down here. The lock check that follows inspects only curves and
     * arrows.
     */
    public synchronized ARTelestrationDrawablePushPin removeARPushPin(String messageUid) {
        ARTelestrationDrawablePushPin pushPin = arPushPins.remove(messageUid);
        if(pushPin != null) {
            updateARCameraCurrentFrameLock();
        }

        return pushPin;
    }

    public synchronized ARTelestrationDrawablePushPin getARPushPin(String messageUid) {
        return arPushPins.get(messageUid);
    }

    /**
     * This is the only place the frame is locked. A null drawable, a finished drawing or a missing
     * camera leaves the lock untouched. The method is not synchronized itself.
     */
    public void beginDrawingARTelestration(ARTelestration arTelestration) {
        if(arTelestration == null) {
            return;
        }

        if(!arTelestration.drawingCompleted) {
            ARCamera camera = getARCamera();
            if(camera == null) {
                return;
            }

            camera.lockCurrentFrame();
        }
    }

    /**
     * Marks the drawing complete first, so the re-evaluation below no longer counts it as in
     * progress.
     */
    public synchronized void finishDrawingARTelestration(ARTelestration arTelestration) {
        if(arTelestration == null) {
            return;
        }

        arTelestration.drawingCompleted = true;
        
        updateARCameraCurrentFrameLock();
    }

    /**
     * Scans curves, then arrows, stopping at the first unfinished one; push pins are not
     * consulted. This method only ever unlocks. For example, with two curves where one is still
     * being drawn, the frame stays locked until that curve is finished or removed.
     */
    public synchronized void updateARCameraCurrentFrameLock() {
        boolean isDrawingInProgress = false;
        for(ARTelestrationDrawableCurve curve : arCurves.values()) {
            if(curve != null && !curve.drawingCompleted) {
                isDrawingInProgress = true;
                break;
            }
        }

        if(!isDrawingInProgress) {
            for(ARTelestrationDrawableArrow arrow : arArrows.values()) {
                if(arrow != null && !arrow.drawingCompleted) {
                    isDrawingInProgress = true;
                    break;
                }
            }
        }

        ARCamera camera = getARCamera();
        if(camera == null) {
            return;
        }

        if(!isDrawingInProgress) {
            camera.unlockCurrentFrame();
        }
    }

    /**
     * Drawables are polled under the lock, but the corrections are sent after it is released, so
     * the send does not run while the lock is held. Each drawable whose onAnchorsUpdated returns
     * true adds its correction to one shared queue, and all the commands go out in a single
     * sendTelestrationMessages call. Nothing is sent when no drawable changed.
     */
    public void onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors) {
        List<ARTelestration> telestrationsToUpdate = new ArrayList<>();

        synchronized (this) {
        StreamSupport.stream(arCurves.values()).forEach(curve -> {
            if(curve.onAnchorsUpdated(camera, anchors)) {
                telestrationsToUpdate.add(curve);
            }
        });

        StreamSupport.stream(arArrows.values()).forEach(arrow -> {
            if(arrow.onAnchorsUpdated(camera, anchors)) {
                telestrationsToUpdate.add(arrow);
            }
        });

        StreamSupport.stream(arPushPins.values()).forEach(pushPin -> {
            if(pushPin.onAnchorsUpdated(camera, anchors)) {
                telestrationsToUpdate.add(pushPin);
            }
        });
        }

        if(!telestrationsToUpdate.isEmpty()) {
            TelestrationQueue queue = new TelestrationQueue();
            StreamSupport.stream(telestrationsToUpdate).forEach(tel -> tel.sendCorrectionMatrix(queue));

            List<GssStateCommand> commands = queue.getCommandQueue();
            HLGssVideoManager.INSTANCE.getTelestrationCommunicator().sendTelestrationMessages(commands);
        }
    }
}
