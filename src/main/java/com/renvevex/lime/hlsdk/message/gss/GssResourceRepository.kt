/*
 * Resolves resource ids to URIs, first from an in-memory map and then from the network data
 * source, downloading the resource when neither knows it. getUriFromResId keeps a set of in-flight
 * ids so the same id is not downloaded twice at once. downloadToPublicFolder builds on it and
 * hands the resolved URI to the local file cache.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.net.Uri
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.misc.LocalFileCache

class GssResourceRepository(
    private val networkDataSource: GssNetworkDataSource,
    private val localFileCache: LocalFileCache
): ResourceRepository {

    /**
     * Entries set here take precedence over the network data source's answer for the same id.
     */
    private val resourceIdUriMap = HashMap<String, Uri>()
    private val requestedResources = mutableSetOf<String>()

    override fun getUriFromResourceId(resourceId: String): Uri? {
        return resourceIdUriMap[resourceId] ?: networkDataSource.getUriFromResourceId(resourceId)
    }

    override fun setResourceIdUriItem(resourceId: String, uri: Uri) {
        resourceIdUriMap[resourceId] = uri
    }

    override suspend fun getUriFromResId(resourceId: String, mimeType: String?, cacheLocally: Boolean): Uri? {

        val uriFromResId = getUriFromResourceId(resourceId)

        if (uriFromResId != null) {
            return uriFromResId
        }

        // A download for this resource is already in progress
        if (requestedResources.contains(resourceId)) {
            return null
        }

        requestedResources.add(resourceId)

        try {
            networkDataSource.downloadAndGetLocalUriForChat(resourceId, mimeType.orEmpty())
        } finally {
            requestedResources.remove(resourceId)
        }

        // Looks the id up again after downloading; this is still null if the download produced no
        // mapping.
        return getUriFromResourceId(resourceId)
    }

    override suspend fun downloadToPublicFolder(
        resourceId: String,
        fileName: String,
        mimeType: String
    ): Boolean {
        val uri = getUriFromResId(
            resourceId = resourceId,
            mimeType = mimeType,
            cacheLocally = true
        ) ?: return false
        return localFileCache.saveToPublicFolder(uri, mimeType, fileName)
    }
}
