/*
 * Wraps the facade's callback-style requests (done/fail) as suspend functions using
 * suspendCoroutine, so each caller suspends until one callback resumes it. Failures come back as
 * ordinary values: null for the upload and the resource URL, false for sending and deleting.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import com.renvevex.libballyhooj.client.models.ResourceInfo
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.hlsdk.client.HLNetworkFacade
import java.io.InputStream
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * Fetches data from APIs involving chat
 */
class GaldrNetworkDataSourceImpl @Inject constructor(
    private val hlNetworkFacade: HLNetworkFacade
) : GaldrNetworkDataSource {

    /**
     * Resumes with the value the done callback delivers, which may itself be null, and with null
     * on fail, so a null result alone cannot tell the two cases apart.
     */
    override suspend fun uploadSessionResource(
        sessionToken: String,
        mimeType: String,
        inputStream: InputStream
    ): String? = suspendCoroutine { continuation ->
        hlNetworkFacade.uploadSessionResource(sessionToken, mimeType, inputStream)
            .done {
                continuation.resume(it)
            }.fail {
                continuation.resume(null)
            }
    }

    override suspend fun sendMessage(sessionToken: String, message: String): Boolean =
        suspendCoroutine { continuation ->
            hlNetworkFacade.sendSessionMessage(sessionToken, message)
                .done { sessionMessage: SessionMessage? ->
                    Timber.d("ANDR-2566 %s", sessionMessage)
                    // Success is reported even when the returned SessionMessage is null; only the
                    // fail path yields false.
                    continuation.resume(true)
                }.fail {
                    Timber.e(it, "ANDR-2566 fail")
                    continuation.resume(false)
                }
        }

    override suspend fun getResourceUrlFromNetwork(
        sessionToken: String,
        resourceId: String
    ): Uri? = suspendCoroutine { continuation ->
        try {
            // The try only covers exceptions thrown synchronously while starting the request, not
            // ones thrown later inside the callbacks.
            hlNetworkFacade.getResourceForChat(sessionToken, resourceId)
                .done { info: ResourceInfo? ->
                    info?.let {
                        continuation.resume(Uri.parse(it.url))
                        // The early return keeps the continuation from being resumed a second time
                        // with null, which would throw IllegalStateException.
                        return@done
                    }
                    continuation.resume(null)
                }
                .fail {
                    Timber.e(it)
                    continuation.resume(null)
                }
        } catch (e: Exception) {
            Timber.e(e)
            continuation.resume(null)
        }
    }

    override suspend fun deleteSessionChat(sessionId: String): Boolean = suspendCoroutine { continuation ->
        hlNetworkFacade.deleteSessionChat(sessionId)
            .done {
                // Success carries no payload; any done callback counts as a completed deletion.
                continuation.resume(true)
            }
            .fail {
                continuation.resume(false)
            }
    }
}
