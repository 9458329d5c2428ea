/*
 * Declares the network calls the repository needs: send session text, upload a stream to get a
 * resource id, delete a session chat, resolve a resource URL.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import java.io.InputStream

interface GaldrNetworkDataSource {
    suspend fun sendMessage(sessionToken: String, message: String): Boolean
    /**
     * The repository treats a null id as a failed upload.
     */
    suspend fun uploadSessionResource(
        sessionToken: String,
        mimeType: String,
        inputStream: InputStream
    ): String?
    suspend fun deleteSessionChat(sessionId: String): Boolean
    suspend fun getResourceUrlFromNetwork(sessionToken: String, resourceId: String): Uri?
}
