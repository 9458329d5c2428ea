/*
 * Keeps two shader slots, composer and regular, each described by a vertex resource id, a fragment
 * resource id and a name. setupShader only records the ids and names, based on which renderables
 * are present and their image types. createShader then builds both shaders through
 * RenderModel.shaderManager, and getShader throws until a non-null shader has been built.
 * clearShader drops the built shaders but keeps the recorded ids, so createShader can rebuild them
 * without another setupShader.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum

import timber.log.Timber

internal class RoleCooperationShaderHolderImpl : RoleCooperationShaderHolder{

    /**
     * Stays "null" until setupShader assigns a name.
     */
    private var shaderNameComposer: String = NO_SHADER_NAME
    private var shaderNameRegular: String = NO_SHADER_NAME
    private var composerShader: Shader? = null
    private var regularShader: Shader? = null
    /**
     * Resource ids start at 0, so createShader before setupShader passes 0 for every resource.
     */
    private var vertexShaderComposer = 0
    private var vertexShaderRegular = 0
    private var fragmentShaderComposer = 0
    private var fragmentShaderRegular = 0

    override fun getShader(useComposer: Boolean) : Shader {
        return if (useComposer) {
            checkNotNull(composerShader) { "Trying to render with null shader" }
        } else {
            checkNotNull(regularShader) { "Trying to render with null shader" }
        }
    }

    override fun createShader() {
        // With no shaderManager, both slots silently become null and getShader then throws.
        composerShader = RenderModel.shaderManager?.createShader(shaderNameComposer, vertexShaderComposer, fragmentShaderComposer)
        regularShader = RenderModel.shaderManager?.createShader(shaderNameRegular, vertexShaderRegular, fragmentShaderRegular)
    }

    override fun setupShader(receiverRenderable: Renderable?, giverRenderable: Renderable?) {
        // There are four cases. With neither renderable, both slots get the black fragment shader.
        // With the giver only, the regular shader comes from the giver's type and the composer
        // uses two sources. With the receiver only, the regular shader comes from the receiver's
        // type and the composer uses one ARGB source. With both, the regular shader is chosen by
        // the pair of image types.
        if (receiverRenderable == null && giverRenderable == null) {
            vertexShaderComposer = R.raw.color_vert
            fragmentShaderComposer = R.raw.black_frag
            vertexShaderRegular = R.raw.color_vert
            fragmentShaderRegular = R.raw.black_frag
        } else if (receiverRenderable == null && giverRenderable != null) {
            setupSingleSourceRegularShader(giverRenderable)
            setupTwoSourceComposerShader()
        } else if (receiverRenderable != null && giverRenderable == null) {
            setupSingleSourceRegularShader(receiverRenderable)
            setupSingleSourceComposerShader()
        } else if (receiverRenderable != null && giverRenderable != null) {
            setupTwoSourceRegularShader(receiverRenderable, giverRenderable)
            setupTwoSourceComposerShader()
        }
        // Names embed only the vertex resource id. Within each slot, every vertex resource chosen
        // in this class is paired with a single fragment resource.
        shaderNameComposer = "composer_$vertexShaderComposer"
        shaderNameRegular = "regular_$vertexShaderRegular"
        Timber.d("shaderNameRegular: $shaderNameRegular and shaderNameComposer: $shaderNameComposer")
    }

    override fun clearShader() {
        composerShader = null
        regularShader = null
    }

    override fun activateShader(shader: Shader) {
        // Throws IllegalStateException when no shaderManager is set.
        checkNotNull(RenderModel.shaderManager) { "Trying to render with null shaderManger" }
            .activateShader(shader)
    }

    private fun setupTwoSourceComposerShader() {
        vertexShaderComposer = R.raw.local_argb_remote_i420_vert
        fragmentShaderComposer = R.raw.local_rgba_remote_i420_frag
    }

    private fun setupSingleSourceComposerShader() {
        vertexShaderComposer = R.raw.single_argb_vert
        fragmentShaderComposer = R.raw.single_rgba_frag
    }

    private fun setupTwoSourceRegularShader(
        receiverRenderable: Renderable,
        giverRenderable: Renderable
    ) {
        val receiverType = receiverRenderable.inputImageType
        val giverType = giverRenderable.inputImageType
        // ARGB plus I420 in either order shares one shader, and two I420 sources get their own.
        // Any other pair, such as two ARGB sources, only logs and keeps the previous regular ids.
        if ((receiverType == ImageEnum.ARGB && giverType == ImageEnum.I420) || (receiverType == ImageEnum.I420 && giverType == ImageEnum.ARGB)) {
            vertexShaderRegular = R.raw.local_argb_remote_i420_vert
            fragmentShaderRegular = R.raw.local_argb_remote_i420_frag
        } else if (receiverType == ImageEnum.I420 && giverType == ImageEnum.I420) {
            vertexShaderRegular = R.raw.remote_i420_remote_i420_vert
            fragmentShaderRegular = R.raw.remote_i420_remote_i420_frag
        } else {
            Timber.w("unknown image types. Type1: %s type2: %s", receiverType, giverType)
        }
    }

    private fun setupSingleSourceRegularShader(renderable: Renderable) {
        // An I420 renderable is further split by shaderRole. Other roles or image types leave the
        // previous regular ids in place.
        when (renderable.inputImageType) {
            ImageEnum.ARGB -> {
                vertexShaderRegular = R.raw.single_argb_vert
                fragmentShaderRegular = R.raw.single_argb_frag
            }
            ImageEnum.I420 -> {
                when (renderable.shaderRole) {
                    ShaderRole.SHARING -> {
                        vertexShaderRegular = R.raw.single_i420_sharing_vert
                        fragmentShaderRegular = R.raw.single_i420_sharing_frag
                    }
                    ShaderRole.MERGING -> {
                        vertexShaderRegular = R.raw.single_i420_merging_vert
                        fragmentShaderRegular = R.raw.single_i420_merging_frag
                    }
                    else -> { }
                }
            }
            else -> Timber.d("Not applicable image type 2: ${renderable.inputImageType}")
        }
    }

    companion object {
        private const val NO_SHADER_NAME = "null"
    }
}
