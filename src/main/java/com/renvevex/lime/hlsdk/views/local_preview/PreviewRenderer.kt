package com.renvevex.lime.hlsdk.views.local_preview

import android.graphics.Rect
import android.opengl.GLES30
import android.opengl.GLSurfaceView

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

private const val DEFAULT_WIDTH = 640
private const val DEFAULT_HEIGHT = 480

class PreviewRenderer : GLSurfaceView.Renderer {

    private val previewRenderModel = PreviewRenderModel()
    /**
     * Size assumed until onSurfaceChanged reports the real one.
     */
    private var mRect: Rect = Rect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT)
    /**
     * Set by startRender; the setup waits for the next frame, when the EGL surface and context are
     * current again.
     */
    private var setupPending = false

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        // Runs on the GL thread, where the EGL context needed for shader creation is current.
        previewRenderModel.setup()
        setupPending = false
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Every reported size reaches the model, which skips a size it already has.
        val newRect = Rect(0, 0, width, height)
        mRect = newRect
        previewRenderModel.updateScreenSize(newRect)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Clears color and depth each frame, using the clear color set here and in
        // onSurfaceCreated.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT.or(GLES30.GL_DEPTH_BUFFER_BIT))
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        if (setupPending) {
            setupPending = false
            previewRenderModel.setup()
        }
        previewRenderModel.render(mRect)
    }

    /**
     * startRender and stopRender run on the GL thread (PreviewSurfaceView queues them).
     */
    fun startRender() {
        setupPending = true
    }

    fun stopRender() {
        setupPending = false
        previewRenderModel.tearDown()
    }
}
