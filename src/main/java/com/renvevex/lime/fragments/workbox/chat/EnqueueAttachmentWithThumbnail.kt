/*
 * Makes an optional thumbnail for an attachment, saves it under a random JPEG file name, and
 * queues the attachment together with that saved file through the messages repository.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.net.Uri
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import java.io.File
import java.util.UUID

@Suppress("DuplicatedCode")
internal suspend fun WorkboxChatViewModel.enqueueAttachmentWithThumbnail(
    mimeType: String,
    file: File?,
    attachmentUri: Uri,
    filename: String
) {
    // Videos with a local file get their thumbnail from the file, while PDFs and videos with only
    // a URI get it from the URI; any other MIME type gets no thumbnail and so no saved file.
    val thumbnail = if (ExtensionConstants.isVideoMimeType(mimeType) && file != null) {
        pictureWorker.generateVideoThumbnail(file, mimeType)
    } else if (ExtensionConstants.isPDFMimeType(mimeType) || ExtensionConstants.isVideoMimeType(
            mimeType
        )
    ) {
        pictureWorker.generateThumbnail(
            attachmentUri,
            mimeType
        )
    } else null

    val transientFile = thumbnail?.let {
        pictureWorker.saveBitmap(
            it,
            "${UUID.randomUUID()}.jpg"
        )
    }

    workboxMessagesRepository.enqueueAttachmentMessage(
        attachmentUri,
        filename,
        mimeType,
        workboxId,
        hlWorkboxClient.currentWorkspaceId.value?: -1,
        transientFile,
        isCopyFromKnowledge = false
    )
}
