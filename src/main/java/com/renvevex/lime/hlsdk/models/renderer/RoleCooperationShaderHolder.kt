/*
 * Builds and hands out a composer shader and a regular shader for a receiver and giver renderable
 * pair.
 */
package com.renvevex.lime.hlsdk.models.renderer

internal interface RoleCooperationShaderHolder {

    fun activateShader(shader: Shader)
    fun getShader(useComposer: Boolean) : Shader
    fun setupShader(receiverRenderable: Renderable?, giverRenderable: Renderable?)
    fun clearShader()
    fun createShader()

}
