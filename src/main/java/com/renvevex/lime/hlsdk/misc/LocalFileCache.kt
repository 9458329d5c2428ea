/*
 * Runs each ResourceManager storage operation on the injected IO dispatcher, passing along the
 * held context, so suspending callers don't do file work on their own dispatcher. It has one
 * instance per SdkScope. Apart from the saveToPublicFolder result, the shown code does not show
 * what the calls return or where files go.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.renvevex.lime.hlsdk.di.SdkScope
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.InputStream

@SdkScope
class LocalFileCache @Inject constructor(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher,
) {
    suspend fun save(bitmap: Bitmap, resourceId: String): Unit = withContext(ioDispatcher){
        ResourceManager.storeBitmap(
            context = context,
            resourceId = resourceId,
            bitmap = bitmap
        )
    }

    /**
     * The file name is passed to ResourceManager as the resource id, so later get calls must use
     * that same name.
     */
    suspend fun save(inputStream: InputStream, filename: String) = withContext(ioDispatcher) {
        ResourceManager.storeFile(
            context = context,
            resourceId = filename,
            inputStream = inputStream
        )
    }

    suspend fun save(uri: Uri, resourceId: String): Unit = withContext(ioDispatcher) {
        ResourceManager.storeData(
            context = context,
            uri = uri,
            resourceId = resourceId
        )
    }

    suspend fun get(resourceId: String) = withContext(ioDispatcher) {
        ResourceManager.getCachedResource(context, resourceId)
    }

    suspend fun saveResourceToCacheIfNotExist(resourceId: String, uri: Uri?) = withContext(ioDispatcher) {
        ResourceManager.saveResourceToCacheIfNotExist(
            context = context,
            resourceId = resourceId,
            uri = uri
        )
    }

    /**
     * GssResourceRepository.downloadToPublicFolder returns this Boolean unchanged to its caller.
     */
    suspend fun saveToPublicFolder(uri: Uri, mimeType: String, filename: String): Boolean = withContext(ioDispatcher) {
        ResourceManager.saveToPublicFolder(
            context = context,
            uri = uri,
            fileName = filename,
            mimeType = mimeType
        )
    }
}
