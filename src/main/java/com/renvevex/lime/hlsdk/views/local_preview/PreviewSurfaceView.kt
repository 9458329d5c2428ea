/*
 * Sets up a GLSurfaceView for OpenGL ES 3 with 8-bit RGBA, a 24-bit depth buffer and no stencil,
 * and owns one PreviewRenderer. start and stop pass the renderer's calls to the GL thread.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

private const val OPEN_GL_VERSION = 3
private const val COLOR_BUFFER_SIZE = 8
private const val DEPTH_BUFFER_SIZE = 24
private const val STENCIL_BUFFER_SIZE = 0

class PreviewSurfaceView : GLSurfaceView {
    private val renderer: PreviewRenderer = PreviewRenderer()

    constructor(context: Context) : this(context, null)
    constructor(
        context: Context,
        attributeSet: AttributeSet?
    ) : super(context, attributeSet) {
        // GLSurfaceView accepts the client version and config chooser only before setRenderer, so
        // this order is required.
        setEGLContextClientVersion(OPEN_GL_VERSION)
        setEGLConfigChooser(
            COLOR_BUFFER_SIZE,
            COLOR_BUFFER_SIZE,
            COLOR_BUFFER_SIZE,
            COLOR_BUFFER_SIZE,
            DEPTH_BUFFER_SIZE,
            STENCIL_BUFFER_SIZE
        )
        // Media-overlay Z order places this surface above another SurfaceView in the same window.
        setZOrderMediaOverlay(true)
        setRenderer(renderer)
    }

    fun start() {
        // queueEvent runs the call on the GL thread, where the renderer's setup and teardown can
        // use the GL context.
        queueEvent { renderer.startRender() }
    }

    fun stop() {
        queueEvent { renderer.stopRender() }
    }
}
