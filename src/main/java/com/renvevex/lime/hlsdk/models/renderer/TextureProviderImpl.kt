/*
 * Supplies a texture for one TextureResource by turning it into a URI, then into a texture keyed
 * by that URI's string. A URI given in the resource is used as is; otherwise init starts an
 * asynchronous lookup of the resource ID in externalScope, and createTexture repeats the lookup
 * synchronously if the URI is still unset. createTexture first asks textureHolder for a texture
 * stored under the URI string and only decodes the image when none comes back. getTexture returns
 * whatever createTexture last stored, which is null before that and after release.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.misc.PictureManager
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TextureProviderImpl(
    private val textureHolder: TextureHolder,
    private val gssResourceRepository: ResourceRepository,
    externalScope: CoroutineScope,
    private val context: Context,
    private val textureResource: TextureResource
): TextureProvider {
    private var uri: Uri? = null
    private var texture: Texture? = null

    init {
        uri = textureResource.uri
        // The lookup is launched rather than awaited, so the constructor returns at once and uri
        // may still be null when createTexture runs.
        if (uri == null && null != textureResource.resourceId) {
            externalScope.launch {
                loadUriFromResource()
            }
        }
    }

    override fun release() {
        texture = null
    }

    override fun getTexture(): Texture? {
        return texture
    }

    private suspend fun loadUriFromResource() {
        if (null != textureResource.resourceId) {
            uri = gssResourceRepository.getUriFromResId(
                resourceId = textureResource.resourceId,
                mimeType = textureResource.mimeType,
                cacheLocally = false
            )
        }
    }

    override fun createTexture() {
        // With neither a URI nor a resource ID, uri stays null, the block below is skipped and
        // texture keeps its previous value.
        updateUriFromResourceRepository()
        uri?.let {
            texture = textureHolder.getTextureByKey(
                key = it.toString()
            ) ?: createTextureFromUri(
                currentUri = it
            )
        }
    }

    private fun updateUriFromResourceRepository() {
        if (null == uri && null != textureResource.resourceId) {
            uri = gssResourceRepository.getUriFromResourceId(
                resourceId = textureResource.resourceId
            )
        }
    }

    private fun createTextureFromUri(
        currentUri: Uri
    ): Texture? {
        // Any exception gives null, including the NullPointerException that bitmap!! throws when
        // decodeStream returns null.
        return try {
            val inputStream: InputStream = PictureManager.getInstance().getInputStreamFromUriTryResize(
                context,
                null,
                currentUri,
                textureResource.mimeType
            )
            val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)
            safeClose(inputStream)
            textureHolder.createTexture(
                name = currentUri.toString(),
                bitmap = bitmap!!
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * IOException from close is swallowed so it cannot turn an already decoded bitmap into a null
     * texture.
     */
    private fun safeClose(closable: Closeable?) {
        try {
            closable?.close()
        } catch (_: IOException) {
            // Ignore
        }
    }
}
