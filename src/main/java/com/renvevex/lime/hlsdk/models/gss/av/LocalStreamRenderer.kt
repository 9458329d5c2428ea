/*
 * Receives frames from the OpenTok video pipeline and draws them with HLBasicRenderer on a
 * GLSurfaceView built in init. onFrame hands each frame to the renderer and requests a redraw,
 * because the view renders only when dirty. When the frame size or the session's participant count
 * differs from the cached values, onFrame posts a layout update to the main thread through the
 * handler. The renderer tracks whether the camera is on, the view's visibility mirrors it, and the
 * view enforces that itself.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.opentok.android.BaseVideoRenderer
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

// Renders frames from the local camera into a GL surface view,
// frames are only shown while the local role is face to face.

class LocalStreamRenderer(context: Context) : BaseVideoRenderer() {
    private val renderer: HLBasicRenderer
    private  var handler: Handler?
    private var glSurfaceView: MyGLSurfaceView? = null

    private var width = 0
    private var height = 0
    private var participantCount = 0
    private val bigSideDimension: Int

    private inner class MyGLSurfaceView(context: Context) : GLSurfaceView(context) {
        var frameWidth = SURFACE_VIEW_WIDTH
        var frameHeight = SURFACE_VIEW_HEIGHT
        /**
         * If the view becomes visible while the renderer has the camera off, it flips itself back
         * to invisible, so a parent showing it cannot make it appear while the camera is off.
         */
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            if (visibility == VISIBLE) {
                if (!renderer.isCameraOn){
                    setVisibility(INVISIBLE)
                }
            }
        }

        fun setParamsToMatchAspectRatio() {
            val frameWidth = frameWidth
            val frameHeight = frameHeight
            // Example: a 640 by 480 frame with a big side of 300 px gives 300 by 225, and a 480 by
            // 640 frame gives 225 by 300.
            val aspectRatio = frameWidth.toFloat() / frameHeight
            val layoutParams: ViewGroup.LayoutParams
            if (frameWidth > frameHeight) {
                layoutParams = FrameLayout.LayoutParams(
                    bigSideDimension, (bigSideDimension / aspectRatio).toInt()
                )
            } else {
                layoutParams = FrameLayout.LayoutParams(
                    (bigSideDimension * aspectRatio).toInt(), bigSideDimension
                )
            }
            setLayoutParams(layoutParams)
        }

        fun setParamsToMatchParent() {
            val layoutParams: ViewGroup.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setLayoutParams(layoutParams)
        }
    }

    override fun onFrame(frame: Frame) {
        // width and height start at 0, so the first frame always counts as changed; the cache is
        // updated only on the main thread while the camera is on, so until then each frame posts
        // another update.
        val framePropertiesChanged =
            (((frame.width != width) || (frame.height != height)) || (HLGssVideoManager.gssSessionState.stateParticipants.size != participantCount))

        if (HLGssVideoManager.localRoleType.value === RoleType.FACE_TO_FACE) {
            if (framePropertiesChanged) {
                handler?.post(object : Runnable {
                    override fun run() {
                        updateViewParamsForFrame(frame)
                    }
                })
            }
            displayFrame(frame)
        }
    }

    private fun updateViewParamsForFrame(frame: Frame) {
        if (renderer.isCameraOn) {
            glSurfaceView?.let {
                it.frameWidth = frame.width
                it.frameHeight = frame.height
                width = frame.width
                height = frame.height
                participantCount = HLGssVideoManager.gssSessionState.stateParticipants.size

                // Example: with three state participants the view fills its parent; with one or
                // two it keeps the frame's aspect ratio.
                if (participantCount > MIN_PARTICIPANTS_COUNT) {
                    it.setParamsToMatchParent()
                } else {
                    it.setParamsToMatchAspectRatio()
                }
            }
        }
    }

    private fun displayFrame(frame: Frame) {
        renderer.displayFrame(frame)
        // Needed because the render mode is RENDERMODE_WHEN_DIRTY; without this call the new frame
        // is not drawn.
        glSurfaceView?.requestRender()
    }

    override fun setStyle(key: String, value: String) {
        // Only the STYLE_VIDEO_SCALE key is handled, and values other than fit or fill are
        // ignored.
        if ((key == "STYLE_VIDEO_SCALE")) {
            if ((value == "STYLE_VIDEO_FIT")) {
                renderer.enableVideoFit(true)
            } else if ((value == "STYLE_VIDEO_FILL")) {
                renderer.enableVideoFit(false)
            }
        }
    }

    override fun onVideoPropertiesChanged(videoEnabled: Boolean) {
        renderer.disableVideo(!videoEnabled)
    }

    override fun getView(): View? {
        return glSurfaceView
    }

    override fun onPause() {
        glSurfaceView?.onPause()
    }

    override fun onResume() {
        glSurfaceView?.onResume()
    }

    fun shutdown() {
        // After this, getView returns null and setCameraOn, onPause and onResume do nothing, while
        // onFrame still passes frames to the renderer.
        glSurfaceView = null
    }

    fun setCameraOn(cameraOn: Boolean) {
        // With no view, the renderer's camera flag is not changed either.
        glSurfaceView?.let {
            renderer.setCameraOn(cameraOn)
            if (!cameraOn) {
                // One more render is requested before hiding, so the renderer draws once with the
                // new camera flag.
                it.requestRender()
                it.setVisibility(View.INVISIBLE)
            } else {
                it.setVisibility(View.VISIBLE)
            }
        }
    }

    companion object {
        private const val SURFACE_VIEW_HEIGHT = 100
        private const val SURFACE_VIEW_WIDTH = 100
        private const val MIN_PARTICIPANTS_COUNT = 2
    }

    init {
        handler = Handler(Looper.getMainLooper())
        val surfaceview = MyGLSurfaceView(context)
        val layoutParams: ViewGroup.LayoutParams = FrameLayout.LayoutParams(SURFACE_VIEW_WIDTH, SURFACE_VIEW_HEIGHT)
        surfaceview.setId(View.generateViewId())
        // GLSurfaceView needs the client version set before setRenderer, and setRenderMode set
        // after it.
        surfaceview.setEGLContextClientVersion(2)
        surfaceview.setLayoutParams(layoutParams)
        renderer = HLBasicRenderer()
        renderer.setStateParticipant(HLGssVideoManager.localParticipant)
        surfaceview.setRenderer(renderer)
        surfaceview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        surfaceview.setZOrderMediaOverlay(true)

        // getDimension returns pixels as a float, which is truncated here; the value sets the
        // longer side in setParamsToMatchAspectRatio.
        bigSideDimension =
            surfaceview.getResources().getDimension(R.dimen.pip_screen_width).toInt()
        glSurfaceView = surfaceview
    }
}
