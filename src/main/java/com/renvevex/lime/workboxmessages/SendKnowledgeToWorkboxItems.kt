/*
 * Loads full entities for the given items from the database and enqueues each URI-backed one as an
 * attachment message on the repository, marked as copied from knowledge.
 */
package com.renvevex.lime.workboxmessages

import android.net.Uri

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB
import com.talsatra.common.persistence.DataBaseManager

import java.util.UUID

// Enqueues every URI-backed knowledge entity with a remote URI and a known mime type as an attachment message.
internal suspend fun WorkboxMessagesRepositoryImpl.sendKnowledgeToWorkboxItems(
    items: List<KnowledgeBaseEntityDB>,
    workboxId: Int,
    workspaceId: Int
) {

    // !! throws if the manager returns null instead of a list.
    val entities = DataBaseManager.getInstance().knowledgeEntitiesDbManager.getFullEntitiesSync(items)!!
    entities.forEach { entity ->
        if (entity is KnowledgeBaseUriEntityDB) {
            val remoteUri = entity.remoteUri
            val thumbRemoteUri = entity.thumbnailUrl
            val name = entity.name
            var mime = entity.type

            val mimeType = guessMimeTypeFromUrl(remoteUri, name, mime)

            // Entities lacking a remote URI or a resolvable mime type are skipped silently.
            if (remoteUri?.isNotEmpty() == true && mimeType?.isNotEmpty() == true) {

                val attachmentUri = Uri.parse(remoteUri)
                // A null name becomes a random UUID string; an empty name is kept.
                val fileName = name ?: UUID.randomUUID().toString()
                mime = mimeType
                // Empty thumbnail URLs yield no placeholder, same as null.
                val placeholderUri = thumbRemoteUri?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }


                enqueueAttachmentMessage(attachmentUri, fileName, mime, workboxId, workspaceId, placeholderUri, isCopyFromKnowledge = true)

            }
        }
    }
}
