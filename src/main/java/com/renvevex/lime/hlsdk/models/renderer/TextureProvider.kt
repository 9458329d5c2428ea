/*
 * Contract for a source that creates, exposes and releases a texture.
 */
package com.renvevex.lime.hlsdk.models.renderer

interface TextureProvider {
    fun getTexture() : Texture?
    fun createTexture()
    fun release()
}
