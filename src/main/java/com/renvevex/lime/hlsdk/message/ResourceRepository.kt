/*
 * Contract for resolving resource ids to Uris, with a settable id-to-Uri mapping, and for saving a
 * resource to a public folder.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri

interface ResourceRepository {
    suspend fun downloadToPublicFolder(resourceId: String, fileName: String, mimeType: String): Boolean
    suspend fun getUriFromResId(resourceId: String, mimeType: String?, cacheLocally: Boolean): Uri?
    fun setResourceIdUriItem(resourceId: String, uri: Uri)
    fun getUriFromResourceId(resourceId: String): Uri?
}
