/*
 * Draws image stickers on top of the base 2D telestration pass, finds the topmost sticker under a
 * screen point, and adds new stickers from a URI or from an overlay image. createShaders must run
 * before render can draw stickers. Until then, render draws only the base layer. Both creation
 * paths go through onNewOverlaySticker, which registers the drawable in the inherited
 * telestrationDrawables map, sets it up, announces it on the EventBus and then reassigns z order.
 * Creation and the overlayImages getter synchronize on this instance.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.opengl.GLES30
import android.opengl.Matrix

import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.Shader

import org.greenrobot.eventbus.EventBus

class TelestrationModelQKO(private val drawableKnowledgeFactory: DrawableKnowledgeFactory) : TelestrationModelBase2D() {
    private var mImageShader: Shader? = null
    /**
     * Holds the uid of the sticker most recently created from a URI; it is set before that sticker
     * is registered.
     */
    private var selectedAnnotationUid: String? = null

    override fun createShaders() {
        RenderModel.shaderManager
                ?.let { sm -> mImageShader = sm.createShader("image_sticker", R.raw.image_sticker_vert, R.raw.image_sticker_frag) }
    }

    override fun destroyShaders() {
        mImageShader = null
    }

    /**
     * The base layer renders first, then the stickers. The three matrices are uploaded once and
     * shared by every drawable in the map. With a shader but no shader manager, check throws
     * IllegalStateException before anything is drawn.
     */
    public override fun render(rect: Rect) {
        super.render(rect)

        val mImageShader = this.mImageShader
        if (mImageShader != null) {
            val sm = RenderModel.shaderManager
            check(sm != null) { "Trying to render with null shaderManger" }
            sm.activateShader(mImageShader, false)
            GLES30.glUniformMatrix4fv(mImageShader.matrixHandle, 1, false, mvpMatrix, 0)
            GLES30.glUniformMatrix4fv(mImageShader.getUniformLocation("scaleMatrix"), 1, false, scaleMatrix, 0)
            GLES30.glUniformMatrix4fv(mImageShader.getUniformLocation("annotationMatrix"), 1, false, annotationToScreenSpaceMatrix, 0)
            telestrationDrawables.values.forEach { it.render(mImageShader, rect) }
        }
    }

    /**
     * Drawables are sorted by openGLZIndex in descending order, so the highest index is tested
     * first and wins when stickers overlap. Drawables of other types are skipped, and the result
     * is null when nothing is hit. toList takes a snapshot of the map values before sorting.
     */
    fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel? {
        // IMPORTANT: z order is handled manually inverted in this context!
        telestrationDrawables.values.toList()
                .sortedBy { it.openGLZIndex }
                .reversed()
                .filterIsInstance<TelestrationDrawableKnowledge>()
                .forEach { drawable ->
                    val item = drawable.hitTest(screenPoint, screenRect)
                    if (item != null) {
                        return item
                    }
                }
        return null
    }

    /**
     * The rect is not used. The orthographic range 0..1 maps to clip space -1..1 on both axes (x =
     * 0.5 becomes 0), with depth from -100 to 100. The view matrix is the identity, so mvpMatrix
     * ends up equal to the projection.
     */
    override fun updateMVPMatrix(rect: Rect) {
        val projMatrix = FloatArray(16)
        Matrix.orthoM(projMatrix, 0, 0.0f, 1.0f, 0.0f, 1.0f, -100f, 100f)

        val viewMatrix = FloatArray(16)
        Matrix.setIdentityM(viewMatrix, 0)

        Matrix.setIdentityM(mvpMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, viewMatrix, 0)
    }

    @Synchronized
    fun setupQuickKnowledgeSticker(uri: Uri, mimeType: String): TelestrationDrawableKnowledge {
        // Z index is placeholder - it will be invalidated in onNewOverlaySticker call
        val imageDrawable = drawableKnowledgeFactory.create(uri, Int.MAX_VALUE, mimeType)

        // Recorded before registration, so the uid is already set when TelestrationCreatedEvent is
        // posted.
        selectedAnnotationUid = imageDrawable.mUid
        return onNewOverlaySticker(imageDrawable)
    }

    @Synchronized
    fun newOverlaySticker(overlayImage: OverlayImage?, zIndex: Int): TelestrationDrawableKnowledge {
        // The !! throws NullPointerException when overlayImage is null, even though the parameter
        // type allows null.
        val overlayImageDrawable = drawableKnowledgeFactory.create(overlayImage!!, zIndex)

        return onNewOverlaySticker(overlayImageDrawable)
    }

    @Synchronized
    private fun onNewOverlaySticker(overlayImageDrawable: TelestrationDrawableKnowledge): TelestrationDrawableKnowledge {
        // The drawable is added to the map before setup and before z order is recomputed, so
        // invalidateOpenGLZIndex, run last, includes it.
        addTelestrationDrawable(overlayImageDrawable.uid, overlayImageDrawable)
        overlayImageDrawable.setup()
        EventBus.getDefault().post(TelestrationCreatedEvent())
        invalidateOpenGLZIndex()

        return overlayImageDrawable
    }

    /**
     * Every value is cast, so a drawable of any other type in the map would throw
     * ClassCastException.
     */
    @get:Synchronized
    val overlayImages: List<TelestrationDrawableKnowledge>
        get() = telestrationDrawables.values.map { it as TelestrationDrawableKnowledge }
}
