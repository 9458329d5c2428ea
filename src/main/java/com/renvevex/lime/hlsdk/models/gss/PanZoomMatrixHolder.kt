/*
 * Holds the pan/zoom transformation matrix for shared screen content, together with its inverse.
 * It letterboxes the content when the view is relatively narrower than the shared content. Screen
 * size, sharing state and the shared renderable's aspect ratio each feed the letterbox check. That
 * check either installs a centered scale-down matrix or resets the matrix to identity. Every
 * accepted change to the photo matrix recomputes the inverse and fires
 * PhotoTransformationMatrixChangedEvent.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Rect
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.renderer.Renderable
import timber.log.Timber

class PanZoomMatrixHolder : IPanZoomMatrixHolder {

    private var contentViewAspectRatio: Float = 0f
    private var taskFieldAspectRatio: Float = 0f
    private var participantIsSharingScreen: Boolean = false
    /**
     * DEFAULT_RECT has width 1 and height -1, so the first onScreenSizeChanged with any
     * non-negative height counts as a change.
     */
    private var screenRectangle: Rect = DEFAULT_RECT

    override var photoTransformationMatrix: FloatArray = IDENTITY_MATRIX.clone()
        get() = field.clone()
        @Throws(IllegalArgumentException::class)
        set(newValue) {
            require(newValue.size == MATRIX_SIZE) { "matrix must be non null and have 16} elements" }
            // Equal contents skip the inverse computation and the event, so setting identity twice
            // fires only once.
            if (newValue.contentEquals(field)) {
                Timber.d("arrays are equal, so skip applying new matrix")
                return
            } else {
                Timber.d("internalSetPhotoTransformMatrix with scale: ${newValue[MATRIX_POSITION_SCALE_X]}," +
                        "and translation: ${newValue[MATRIX_POSITION_TRANSLATION_X]} : ${newValue[MATRIX_POSITION_TRANSLATION_Y]}")
                field = newValue.clone()
                // The inverse is written in place into the array that the inverted property
                // exposes, so anyone holding that array sees the update.
                Matrix.invertM(invertedPhotoTransformationMatrix, 0, newValue, 0)
                HLGssVideoManager.fireEvent(PhotoTransformationMatrixChangedEvent(), false)
            }
        }

    override val invertedPhotoTransformationMatrix = IDENTITY_MATRIX.clone()

    override val photoScale: Float
        get() = photoTransformationMatrix[MATRIX_POSITION_SCALE_X]

    override var initialTransformMatrix: FloatArray = IDENTITY_MATRIX.clone()
        @Throws(CloneNotSupportedException::class)
        set(value) {
            field = value.clone()
        }

    override fun onScreenSizeChanged(width: Int, height: Int) {
        Timber.d("onScreenSizeChanged width = $width and height = $height")
        if (screenRectangle.width() != width || screenRectangle.height() != height) {
            screenRectangle = Rect(0, 0, width, height)
            // This is float division: 1080x1920 gives 0.5625. A height of 0 gives Infinity or NaN,
            // neither of which passes the letterbox check.
            contentViewAspectRatio = width.toFloat() / height
            invalidateLetterBoxAndMatrix()
        }
    }

    override fun onLetterboxStateChanged(isSharingScreen: Boolean) {
        Timber.d("onLetterboxStateChanged: $isSharingScreen")
        if (participantIsSharingScreen != isSharingScreen) {
            participantIsSharingScreen = isSharingScreen
            renderResetLetterbox()
            renderCheckAndEnableLetterBox()
        }
    }

    override fun onRenderablesReset() {
        Timber.d("onRenderablesReset")
        // Only the ratio is cleared here. The matrix changes at the next sharing renderable
        // update, whose non-zero ratio then differs from 0.
        taskFieldAspectRatio = 0F
    }

    override fun onSharingRenderableUpdate(renderable: Renderable?) {
        renderable?.renderableAspectRatio?.also { newASpectRatio ->
            if (taskFieldAspectRatio != newASpectRatio) {
                taskFieldAspectRatio = newASpectRatio
                invalidateLetterBoxAndMatrix()
            }
        }
    }

    private fun invalidateLetterBoxAndMatrix() {
        // Outside screen sharing, size and ratio changes are recorded but the matrix is left as it
        // is.
        if (participantIsSharingScreen) {
            renderResetLetterbox()
            renderCheckAndEnableLetterBox()
        }
    }

    private fun renderEnableLetterBox() {
        Timber.d("renderEnableLetterBox")
        // Worked example: a view ratio of 0.5625 and a content ratio of 1.0 give a scale of 0.5625
        // and an offset of (1 - 0.5625) * 0.5 = 0.21875. Translating and then scaling maps each
        // coordinate c to 0.5625c + 0.21875, so 0..1 becomes 0.21875..0.78125 on both axes.
        val currentAspect: Float = contentViewAspectRatio / taskFieldAspectRatio

        // offset that keeps the scaled content centered
        val currentAspectCenterOffset = ((1F - currentAspect) * MIDDLE)

        val newTransformationMatrix = IDENTITY_MATRIX.clone()
        Matrix.translateM(
            newTransformationMatrix,
            /* offset = */ 0,
            /* x = */ currentAspectCenterOffset,
            /* y = */ currentAspectCenterOffset,
            /* z = */ 0.0F
        )

        Matrix.scaleM(
            newTransformationMatrix,
            /* smOffset = */ 0,
            /* sx = */ currentAspect,
            /* sy = */ currentAspect,
            /* sz = */ 1.0F
        )

        // The initial matrix is stored first, so it already holds the letterboxed value when the
        // photo matrix setter fires its event.
        initialTransformMatrix = newTransformationMatrix
        photoTransformationMatrix = newTransformationMatrix
    }

    private fun renderDisableLetterBox() {
        Timber.d("renderDisableLetterBox")
        val newTransformationMatrix = IDENTITY_MATRIX.clone()
        renderResetLetterbox()
        photoTransformationMatrix = newTransformationMatrix
    }

    private fun renderCheckAndEnableLetterBox() {
        // Letterboxing applies only when the view is relatively narrower than the content. After
        // onRenderablesReset the content ratio is 0, so any positive view ratio disables it.
        if (participantIsSharingScreen && contentViewAspectRatio < taskFieldAspectRatio) {
            renderEnableLetterBox()
        } else {
            renderDisableLetterBox()
        }
    }

    private fun renderResetLetterbox() {
        initialTransformMatrix = IDENTITY_MATRIX.clone()
    }

    companion object {

        private const val MIDDLE = 0.5F
        /**
         * Filled with identity in init; every use clones it, so the shared array stays identity.
         */
        private val IDENTITY_MATRIX = FloatArray(MATRIX_SIZE)
        private val DEFAULT_RECT = Rect(0, 1, 1, 0)

        init {
            Matrix.setIdentityM(IDENTITY_MATRIX, 0)
        }
    }
}
