/*
 * Provides a preview panel with a share-camera button, a more-options button and a camera preview
 * surface. The preview's start and stop follow the view's visibility.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvevex.lime.hlsdk.R

class VideoSourcePreviewView : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.video_source_preview_view, this)
    }

    /**
     * Each accessor looks its child up on every call; nothing is cached.
     */
    fun getShareMyCameraButton(): View  = findViewById(R.id.share_my_camera)

    fun getMoreShareOptions(): View  = findViewById(R.id.more_share_options)

    private fun getCameraPreview(): PreviewSurfaceView = findViewById(R.id.camera_preview)

    override fun setVisibility(visibility: Int) {
        // Start sharing preview when set visible
        if(this.visibility != View.VISIBLE && visibility == View.VISIBLE){
            startPreview()
        }
        // Stop sharing preview when set non visible
        if(visibility != View.VISIBLE){
            stopPreview()
        }
        super.setVisibility(visibility)
    }

    private fun startPreview() {
        getCameraPreview().start()
        // The blink animation is restarted each time the preview starts.
        animateCameraButton()
    }

    private fun animateCameraButton() {
        getShareMyCameraButton().startAnimation(
            AnimationUtils.loadAnimation(
                context,
                R.anim.preview_camera_button_blink
            )
        )
    }

    private fun stopPreview() {
        getCameraPreview().stop()
    }
}
