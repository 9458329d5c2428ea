package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GaldrResourceRepository(
    private val sessionToken: String,
    private val galdrNetworkDataSource: GaldrNetworkDataSource,
    private val localFileCache: LocalFileCache,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
): ResourceRepository {

    private val resourceIdUriMap = HashMap<String, Uri>()
    private val requestedResources = LinkedHashSet<String>()

    /**
     * Get the network Uri and return it
     *
     * @param resourceId The resourceId which identifies the resource.
     * @param cacheLocally If true, then if a Uri wasn't already cached, will download and create a local uri
     *
     * @return The [Uri] returned or null if the resource could not be resolved
     */
    override suspend fun getUriFromResId(resourceId: String, mimeType: String?, cacheLocally: Boolean): Uri? = withContext(ioDispatcher) {
        // A mapped Uri is returned as is, even when cacheLocally is true, so a remote url stored
        // earlier is never replaced by a local copy here.
        getUriFromResourceId(resourceId)?.let { return@withContext it }
        // The id stays in requestedResources only while it is being resolved; every exit below
        // removes it, including the null path.
        requestedResources.add(resourceId)
        localFileCache.get(resourceId)?.let { resourceUrl ->
            setupUrlForResourceAndAllowRequests(resourceId, resourceUrl)
            return@withContext resourceUrl
        }
        galdrNetworkDataSource.getResourceUrlFromNetwork(sessionToken, resourceId)?.let { resourceUrl ->
            return@withContext if (!cacheLocally) {
                setupUrlForResourceAndAllowRequests(resourceId, resourceUrl)
                resourceUrl
            } else
                downloadUrlToLocalCache(resourceId, resourceUrl)
        } ?: run {
            requestedResources.remove(resourceId)
            null
        }
    }

    override fun getUriFromResourceId(resourceId: String): Uri? {
        return resourceIdUriMap[resourceId]
    }

    // Downloads url to local cache and sets up the url for resourceId
    private suspend fun downloadUrlToLocalCache(resourceId: String, resourceUrl: Uri): Uri {
        // If saving to the cache yields no Uri, the remote url is mapped and returned instead.
        val uri = localFileCache.saveResourceToCacheIfNotExist(resourceId, resourceUrl) ?: run {
            // setupUrlForResourceAndAllowRequests returns Unit, so let hands back the url.
            return setupUrlForResourceAndAllowRequests(resourceId, resourceUrl).let { resourceUrl }
        }
        return setupUrlForResourceAndAllowRequests(resourceId, uri).let { uri }
    }

    // Set up resourceId and resourceUrl into the url cache
    private fun setupUrlForResourceAndAllowRequests(resourceId: String, resourceUrl: Uri) {
        setResourceIdUriItem(resourceId, resourceUrl)
        requestedResources.remove(resourceId)
    }

    override fun setResourceIdUriItem(resourceId: String, uri: Uri) {
        resourceIdUriMap[resourceId] = uri
    }

    override suspend fun downloadToPublicFolder(resourceId: String, fileName: String, mimeType: String): Boolean = withContext(ioDispatcher) {
        // Passing true downloads a newly resolved resource into the local cache before it is saved
        // to the public folder.
        getUriFromResId(resourceId, mimeType, true)?.let {
            localFileCache.saveToPublicFolder(it, mimeType, fileName)
        } ?: false
    }

}
