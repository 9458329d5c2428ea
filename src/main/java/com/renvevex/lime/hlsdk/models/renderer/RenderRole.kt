package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.opengl.GLES30

/**
 * Roles represent a set of Renderables to be rendered.
 */
abstract class RenderRole(renderables: Array<Renderable>) {
    var renderables: Array<Renderable> = renderables

    abstract fun setup()

    open fun update() {}

    /**
     * Overrides should call this so the view matrix and viewport match the screen rect. The
     * viewport always starts at 0, 0.
     */
    open fun render(screenRect: Rect) {
        RenderModel.shaderManager?.updateViewMatrix(screenRect)

        GLES30.glViewport(0, 0, screenRect.width(), screenRect.height())
    }

    open fun tearDown() {}

    /**
     * When the renderables are changed, we need to reset each role.
     *
     * @param renderables new list of renderables
     */
    abstract fun reset(renderables: Array<Renderable>)

    /**
     * Get a renderable at a specific position in the array.
     *
     * @param idx array position
     * @return renderable at that position
     */
    protected fun getRenderable(idx: Int): Renderable? {
        // An out-of-range position returns null instead of throwing.
        return renderables.getOrNull(idx)
    }

    /**
     * Get image type of a renderable at a certain position
     *
     * @param position position in array of renderables
     * @return image type
     */
    protected fun getImageType(position: Int): Buffer.ImageEnum? {
        return getRenderable(position)?.inputImageType
    }

    /**
     * Fetch a renderable with a certain role
     *
     * @param role role to search for
     * @return Renderable with that role, or null if not found
     */
    protected fun getRenderableWithRole(role: ShaderRole): Renderable? {
        // The first match in array order wins, and null is returned when no renderable has the
        // role.
        for (x in renderables) {
            if (x.shaderRole == role) {
                return x
            }
        }

        return null
    }
}
