/*
 * Contract for a name-keyed texture store: create, look up, tear down all.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap

interface TextureHolder {
    fun tearDown()
    fun createTexture(name: String, bitmap: Bitmap) : Texture
    fun getTextureByKey(key: String) : Texture?
}
