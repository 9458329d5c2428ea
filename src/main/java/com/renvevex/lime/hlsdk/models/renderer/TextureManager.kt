/*
 * Process-wide texture cache keyed by name. createTexture builds a TextureFile only for a new
 * name, and tearDown destroys every texture and then empties the map.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap
import java.util.HashMap

object TextureManager : TextureHolder {
    private val textures = HashMap<String, Texture>()

    override fun tearDown() {
        val keys = textures.keys
        for (key in keys) {
            val texture = textures[key]
            texture?.destroy()
        }
        textures.clear()
    }

    /**
     * For an existing name the passed bitmap is neither uploaded nor recycled.
     */
    override fun createTexture(name: String, bitmap: Bitmap) : Texture {
        var texture = textures[name]
        if (texture == null) {
            texture = TextureFile(name, bitmap)
            textures[name] = texture
        }
        return texture
    }

    override fun getTextureByKey(key: String) : Texture? {
        return textures[key]
    }
}
