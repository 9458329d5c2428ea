/*
 * Sends chat text and file attachments for one session through a network data source, doing the
 * work on an IO dispatcher. For an attachment, the file is uploaded first, then a JPEG thumbnail,
 * and each returned resource id is cached locally. A markdown message built from both ids is then
 * sent through sendMessage. If the file upload returns no id, nothing is sent, but a missing
 * thumbnail only leaves the thumbnail id null.
 */
package com.renvevex.lime.hlsdk.message.galdr

import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.message.AbsSendMessageRepository
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GaldrMessageRepository(
    private val sessionToken: String,
    private val galdrNetworkDataSource: GaldrNetworkDataSource,
    private val pictureWorker: PictureWorker,
    private val localFileCache: LocalFileCache,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AbsSendMessageRepository() {
    val schemaName = "galdr"
    /**
     * Runs on the caller's context, unlike sendMessage, which switches to ioDispatcher first.
     */
    suspend fun send(message: String) {
        galdrNetworkDataSource.sendMessage(sessionToken, message)
    }
    /**
     * The worker may resize the file before upload, and the local cache maps the item's uri to the
     * id only when the upload returns one.
     */
    private suspend fun uploadResourceAndSave(item: AttachItem): String? {
        return pictureWorker.getInputStreamFromUriTryResize(item.uri, item.mimeType)
            .let { galdrNetworkDataSource.uploadSessionResource(sessionToken, item.mimeType, it) }
            .also {
                if (it != null) {
                    localFileCache.save(item.uri, it)
                }
            }
    }
    private suspend fun uploadThumbnailAndSave(item: AttachItem): String? {
        // With no thumbnail, nothing is uploaded or cached.
        val thumbnailBitmap = pictureWorker.generateThumbnail(item.uri, item.mimeType) ?: return null
        // Thumbnails are always uploaded as JPEG
        val mimeType = "image/jpeg"
        return pictureWorker.getInputStreamFromBitmap(thumbnailBitmap, mimeType)
            .let { galdrNetworkDataSource.uploadSessionResource(sessionToken, mimeType, it) }
            .also {
                if (it != null) {
                    // The cache key here is the bitmap, not the uri.
                    localFileCache.save(thumbnailBitmap, it)
                }
            }
    }
    override suspend fun sendMessage(message: String?) {
        return withContext(ioDispatcher) {
            // Null or empty text is dropped without any network call.
            if (!message.isNullOrEmpty()) {
                send(message)
            }
        }
    }
    override suspend fun sendAttachment(item: AttachItem) {
        return withContext(ioDispatcher) {
            // Returning from withContext here skips the thumbnail and the message entirely.
            val resourceId = uploadResourceAndSave(item) ?: return@withContext
            val thumbnailId = uploadThumbnailAndSave(item)
            val attachMessage = HLMarkdownUtils.generateAttachMessage(
                schemaName,
                item.fileName,
                resourceId,
                thumbnailId,
                item.mimeType
            )
            // Goes through the empty check in sendMessage, so only non-empty generated text is
            // sent.
            sendMessage(attachMessage)
        }
    }
}
