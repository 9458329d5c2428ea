/*
 * Runs a camera on ARCore behind the BaseHLCamera interface. setup makes the session. openCamera,
 * on the camera thread, makes an offscreen EGL context current, gives ARCore a texture, resumes,
 * and starts frameLoop, which calls updateFrame about every 33 ms until stopSession clears
 * cameraOpen. Each update records the frame and its matrices under frameLock, reports tracking and
 * anchor changes, and sends the camera image to freeze capture, a picture or the ring. Volatile
 * flags set from other threads steer this work. tearDown closes the session and EGL on the camera
 * thread.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.FatalException
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.torvator.camera.BaseHLCamera
import com.torvator.camera.FrozenState
import com.torvator.camera.HLCameraCallback
import com.torvator.camera.HLCameraSetup
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import timber.log.Timber

/**
 * The back camera driven by ARCore: every frame goes to the local ring with its pose and
 * projection, and tracking and anchor changes go to the delegate. ARCore runs on [handler]'s
 * thread in an offscreen GL context; camera callbacks are posted to [mainThreadHandler].
 */
class ARCamera(
    private val hlCameraCallback: HLCameraCallback,
    private val handler: Handler,
    private val mainThreadHandler: Handler,
    private var isArCoreReady: Boolean,
) : BaseHLCamera() {

    /** False until [setup] has made an ARCore session. */
    var isSupported = false
        private set

    /**
     * Null before setup, after a failed setup and after tearDown; each use checks for it.
     */
    private var session: Session? = null
    private var cameraManager: CameraManager? = null
    private var delegate: ARCameraDelegate? = null
    /**
     * Held by updateFrame for a whole update, and by callers between lockCurrentFrame and
     * unlockCurrentFrame, so the frame and metadata don't change while it is held.
     */
    private val frameLock = ReentrantLock()
    private var currentFrame: Frame? = null
    private val currentMetaData = ARMetaData()
    /**
     * Null until the first frame, so the first frame always reports its tracking.
     */
    private var trackingState: TrackingState? = null
    private var trackingFailureReason: TrackingFailureReason? = null

    /**
     * Written and read on the camera, main and calling threads, hence volatile.
     */
    @Volatile private var cameraOpen = false
    @Volatile private var frozenState = FrozenState.NOT_FROZEN
    @Volatile private var pictureRequested = false
    @Volatile private var flashlightOn = false
    /**
     * Rotation in degrees from setCurrentRotation; the size is that of the last camera image, 0
     * before any arrives.
     */
    private var currentRotation = 0
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Made once by makeEglCurrent on the camera thread and kept across open and release until
     * tearDown.
     */
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    /**
     * Runs on handler's thread and posts itself again only while cameraOpen is set, so a run
     * already queued when stopSession clears the flag ends the loop.
     */
    private val frameLoop = object : Runnable {
        override fun run() {
            if (!cameraOpen) return
            updateFrame()
            handler.postDelayed(this, FRAME_PERIOD_MS)
        }
    }

    /** Makes the ARCore session; a device or build without ARCore leaves the camera unsupported. */
    fun setup(context: Context) {
        // The camera manager is used only for the flash check.
        cameraManager = context.getSystemService(CameraManager::class.java)
        // Any Throwable counts as no ARCore, so setup itself doesn't throw.
        isSupported = try {
            session = Session(context)
            true
        } catch (e: Throwable) {
            Timber.w(e, "ARCore session unavailable")
            false
        }
    }

    fun setDelegate(delegate: ARCameraDelegate?) {
        this.delegate = delegate
    }

    fun setArCoreReady(isReady: Boolean) {
        isArCoreReady = isReady
    }

    fun tearDown() {
        // Teardown runs on the camera thread, where the session and EGL context live. After two
        // seconds the caller stops waiting, and the task may still run later.
        executeSyncTask({
            stopSession()
            session?.close()
            session = null
            releaseEgl()
        }, TEARDOWN_TIMEOUT_MS)
    }

    fun executeAsyncTask(task: Runnable) {
        handler.post(task)
    }

    /** Runs the task on the camera thread and waits for it, at most [timeoutMs]. */
    fun executeSyncTask(task: Runnable, timeoutMs: Long) {
        // On the camera thread itself the task runs inline, because posting and waiting there
        // would block the very thread the task needs until the timeout.
        if (Looper.myLooper() == handler.looper) {
            task.run()
            return
        }
        val done = CountDownLatch(1)
        handler.post {
            try {
                task.run()
            } finally {
                // Counting down in finally releases the waiter even if the task throws.
                done.countDown()
            }
        }
        // The await result isn't checked, so a timeout returns just as completion does.
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Null when there is no session.
     */
    fun createAnchor(pose: Pose): Anchor? = session?.createAnchor(pose)

    fun getVideoWidth(): Int = videoWidth

    fun getVideoHeight(): Int = videoHeight

    fun getCurrentFrame(): Frame? = currentFrame

    fun getCurrentMetaData(): ARMetaData = currentMetaData

    /** Holds off the next frame update while the caller reads the current one. */
    fun lockCurrentFrame() {
        // Must be paired with unlockCurrentFrame on the same thread, because a ReentrantLock
        // belongs to the thread that locked it.
        frameLock.lock()
    }

    fun unlockCurrentFrame() {
        frameLock.unlock()
    }

    override fun openCamera(setup: HLCameraSetup) {
        // Runs on the camera thread, where the EGL context has to be current before ARCore gets
        // its texture and resumes.
        handler.post {
            try {
                val session = checkNotNull(session) { "no ARCore session" }
                makeEglCurrent()
                session.setCameraTextureName(createCameraTexture())
                session.resume()
                // The flags are set only after resume succeeds; a failed open never starts
                // frameLoop and reports an open error instead.
                cameraOpen = true
                frozenState = FrozenState.NOT_FROZEN
                mainThreadHandler.post { hlCameraCallback.onCameraOpened(HLCameraCallback.AR_CAMERA_ID) }
                // Posted rather than run, so the first update comes after this task returns.
                handler.post(frameLoop)
            } catch (e: Exception) {
                Timber.e(e, "error opening the AR camera")
                mainThreadHandler.post { hlCameraCallback.onCameraOpenError(HLCameraCallback.AR_CAMERA_ID) }
            }
        }
    }

    override fun releaseCamera() {
        handler.post {
            // Releasing only pauses; the session and EGL context stay for a later openCamera, and
            // only tearDown frees them.
            stopSession()
            mainThreadHandler.post { hlCameraCallback.onCameraReleased() }
        }
    }

    private fun stopSession() {
        // Guarded by cameraOpen, so a second call, or a call after a failed open, does nothing.
        if (cameraOpen) {
            cameraOpen = false
            handler.removeCallbacks(frameLoop)
            session?.pause()
        }
    }

    private fun updateFrame() {
        val session = session ?: return
        frameLock.lock()
        try {
            val frame = session.update()
            // Each update replaces currentFrame while frameLock is held.
            currentFrame = frame
            val camera = frame.camera
            // Fresh 4x4 column-major arrays each frame, with the projection clipped between 0.1
            // and 100.
            val pose = FloatArray(MATRIX_SIZE).also { camera.pose.toMatrix(it, 0) }
            val projection = FloatArray(MATRIX_SIZE).also { camera.getProjectionMatrix(it, 0, NEAR_PLANE, FAR_PLANE) }
            val view = FloatArray(MATRIX_SIZE).also { camera.getViewMatrix(it, 0) }
            currentMetaData.update(pose, projection, view, false, false)
            reportTracking(camera.trackingState, camera.trackingFailureReason)
            val updatedAnchors = frame.getUpdatedAnchors()
            // Anchors are reported only when some changed this frame, and then all of the
            // session's anchors go to the delegate, not just the changed ones.
            if (updatedAnchors.isNotEmpty()) {
                val anchors = session.allAnchors
                // The delegate is read when the post runs on the main thread, so one cleared in
                // the meantime receives nothing.
                mainThreadHandler.post { delegate?.onAnchorsUpdated(this, anchors) }
            }
            // Once frozen, images are skipped unless a picture is pending; while FREEZING an image
            // is still taken, and it becomes the frozen picture.
            if (frozenState != FrozenState.FROZEN || pictureRequested) {
                // use closes the image after onCameraImage, so onCameraImage must finish with it
                // before returning.
                frame.acquireCameraImage().use { image -> onCameraImage(image) }
            }
        } catch (e: Exception) {
            if (e is CameraNotAvailableException || e is FatalException) {
                // The camera or the session is gone: stop the loop and tell the callback.
                Timber.e(e, "AR camera failed")
                stopSession()
                mainThreadHandler.post { hlCameraCallback.onCameraOpenError(HLCameraCallback.AR_CAMERA_ID) }
            } else {
                // No image yet, or tracking lost for a frame: the next frame tries again.
                Timber.v(e, "no AR frame")
            }
        } finally {
            frameLock.unlock()
        }
    }

    private fun reportTracking(state: TrackingState, reason: TrackingFailureReason) {
        // Only changes are posted, so a steady state gives one callback rather than one per frame.
        if (state != trackingState || reason != trackingFailureReason) {
            trackingState = state
            trackingFailureReason = reason
            mainThreadHandler.post { delegate?.onCameraStatusChanged(this, state, reason) }
        }
    }

    private fun onCameraImage(image: Image) {
        // This size feeds setCurrentRotation's display geometry and getVideoWidth and
        // getVideoHeight.
        videoWidth = image.width
        videoHeight = image.height
        // Each image goes to one of freeze, picture or ring, in that priority. An image taken for
        // freezing isn't written to the ring, and a picture requested while FREEZING is served by
        // the next image.
        when {
            frozenState == FrozenState.FREEZING -> {
                frozenState = FrozenState.FROZEN
                // JPEG compression stays on the camera thread; only the callbacks move to the main
                // thread.
                val jpeg = toJpeg(image)
                mainThreadHandler.post {
                    hlCameraCallback.onCameraFreezeStateChanged(FrozenState.FROZEN)
                    hlCameraCallback.onFrozenImageCaptured(jpeg, currentRotation, true)
                }
            }
            pictureRequested -> {
                pictureRequested = false
                val jpeg = toJpeg(image)
                mainThreadHandler.post { hlCameraCallback.onHighResPictureCaptured(jpeg, currentRotation) }
            }
            else -> BufferManager.writeYUV420ImageToLocalRing(image, currentMetaData, false, false, currentRotation)
        }
    }

    private fun toJpeg(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        // NV21 is a full-size Y plane followed by interleaved V and U, one pair per 2x2 block, so
        // a 640x480 image needs 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        val (yPlane, uPlane, vPlane) = image.planes
        for (row in 0 until height) {
            // A row stride may exceed the width, so each Y row is copied on its own.
            yPlane.buffer.position(row * yPlane.rowStride)
            yPlane.buffer.get(nv21, row * width, width)
        }
        var out = width * height
        // Each chroma sample is located by row stride and pixel stride, so planes with a pixel
        // stride of 1 or 2 are read the same way. V is written before U, as NV21 orders them.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[out++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[out++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return ByteArrayOutputStream().also {
            // No row strides are passed (null) because nv21 is packed; the whole image is
            // compressed at quality 90.
            YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, it)
        }.toByteArray()
    }

    private fun makeEglCurrent() {
        // Built once; later opens reuse the context. Its 1x1 pbuffer surface is never shown.
        if (eglContext != EGL14.EGL_NO_CONTEXT) return
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_NONE,
        )
        // Only the first matching config is used, for both the context and the surface.
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, IntArray(1), 0)
        eglContext = EGL14.eglCreateContext(
            eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        eglSurface = EGL14.eglCreatePbufferSurface(
            eglDisplay, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0,
        )
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    private fun createCameraTexture(): Int {
        val texture = IntArray(1)
        GLES20.glGenTextures(1, texture, 0)
        // Bound as an external OES texture, the kind ARCore writes camera images to.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0])
        return texture[0]
    }

    private fun releaseEgl() {
        // No display means nothing was built or it was already released. The resets below make a
        // second call do nothing and let makeEglCurrent build again.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return
        // The context is unbound before its surface and the context itself are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    /** Freezing keeps the next camera image as the frozen picture; startPreview unfreezes. */
    override fun freeze() {
        // Only an open, unfrozen camera starts freezing; updateFrame completes it with the next
        // image.
        if (cameraOpen && frozenState == FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.FREEZING
            mainThreadHandler.post { hlCameraCallback.onCameraFreezeStateChanged(FrozenState.FREEZING) }
        }
    }

    override fun startPreview() {
        // From FREEZING this also drops the pending capture, and the ring resumes with the next
        // image.
        if (frozenState != FrozenState.NOT_FROZEN) {
            frozenState = FrozenState.NOT_FROZEN
            mainThreadHandler.post { hlCameraCallback.onCameraFreezeStateChanged(FrozenState.NOT_FROZEN) }
        }
    }

    override fun takeHighResPicture() {
        if (cameraOpen) {
            // The next image becomes the picture; with the camera closed the error is reported at
            // once.
            pictureRequested = true
        } else {
            mainThreadHandler.post { hlCameraCallback.onHighResPictureCaptureError() }
        }
    }

    /** Keeps the display rotation (a Surface constant) and gives the image rotation in degrees. */
    override fun setCurrentRotation(rotation: Int): Int {
        // ROTATION_90 gives (90 - 90 + 360) % 360 = 0, ROTATION_0 gives 90 and ROTATION_270 gives
        // 180; the +360 keeps the result non-negative.
        val degrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        currentRotation = (BACK_SENSOR_ORIENTATION - degrees + 360) % 360
        // Before the first image both sizes are 0, so each is raised to 1 to give ARCore a nonzero
        // geometry.
        session?.setDisplayGeometry(rotation, videoWidth.coerceAtLeast(1), videoHeight.coerceAtLeast(1))
        return currentRotation
    }

    override fun onConfigurationChanged() {}

    override fun getOpenCameraId(): Int = HLCameraCallback.AR_CAMERA_ID

    override fun getNumberOfCameras(): Int = 1

    /**
     * True only when ARCore is ready, as last set through setArCoreReady or the constructor, and
     * setup made a session.
     */
    override fun isCameraAppropriate(): Boolean = isArCoreReady && isSupported

    override fun isCameraOpen(): Boolean = cameraOpen

    override fun getFrozenState(): FrozenState = frozenState

    override fun getName(): String = "AR"

    override fun getOnIcon(): Int = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_on)

    override fun getOffIcon(): Int = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_back_off)

    /** ARCore gives no zoom control here. */
    override fun getZoomRatio(): Int = -1

    override fun getMaxZoomRatio(): Int = -1

    /**
     * Zoom requests are ignored.
     */
    override fun setZoomRatio(level: Int) {}

    override fun isZoomSupported(): Boolean = false

    /** The torch is ARCore's flash mode, set on the camera thread. */
    override fun setFlashlightOn(isOn: Boolean) {
        // Without a session the call does nothing and the flag keeps its value.
        val session = session ?: return
        handler.post {
            try {
                // flashlightOn changes only after ARCore accepts the new config, so a failed
                // switch leaves it as it was.
                session.configure(session.config.setFlashMode(if (isOn) Config.FlashMode.TORCH else Config.FlashMode.OFF))
                flashlightOn = isOn
            } catch (e: Exception) {
                Timber.e(e, "error switching the AR torch")
            }
        }
    }

    override fun isFlashLightOn(): Boolean = flashlightOn

    /** Whether the camera ARCore runs on has a flash unit. */
    override fun isFlashlightAvailable(): Boolean = try {
        val session = session
        // Any exception in the lookup reads as no flash.
        session != null && cameraManager?.getCameraCharacteristics(session.cameraConfig.cameraId)
            ?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    } catch (e: Exception) {
        false
    }

    private companion object {
        /**
         * 33 ms between updates gives about 30 updates per second, less the time each update
         * takes, because the delay starts after the update.
         */
        const val FRAME_PERIOD_MS = 33L
        const val TEARDOWN_TIMEOUT_MS = 2000L
        const val MATRIX_SIZE = 16
        const val NEAR_PLANE = 0.1f
        const val FAR_PLANE = 100f
        const val BACK_SENSOR_ORIENTATION = 90
        const val JPEG_QUALITY = 90
    }
}
