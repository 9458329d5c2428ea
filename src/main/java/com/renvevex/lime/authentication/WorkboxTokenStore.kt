package com.renvevex.lime.authentication

import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClientBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.jdeferred2.Promise
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.ConcurrentHashMap

/**
 * An object to handle and store Workbox API tokens.
 */
object WorkboxTokenStore {

    // In-memory store for workbox tokens, keyed by workbox id
    private val tokens: MutableMap<Int, String> = ConcurrentHashMap()

    /**
     * Replaces any token already held for this id; later calls to getTokenForWorkbox return it
     * without a network fetch.
     */
    fun storeToken(workboxId: Int, token: String){
        tokens[workboxId] = token
    }

    /**
     * Retrieves a Workbox API token for a given workbox id. If the token isn't
     * available locally, fetches a new one and logs the refresh event.
     *
     * This function runs on the IO dispatcher.
     */
    suspend fun getTokenForWorkbox(
        workboxId: Int,
        client: HLWorkboxClientBase
    ): String = withContext(Dispatchers.IO) {
        // A cached token is returned even if it has expired; only performNetworkOperation replaces
        // it, after an expired-token failure.
        tokens[workboxId] ?: fetchAndCacheNewToken(workboxId, client)
    }

    /**
     * Fetches a new workbox API token and caches it. If the fetch fails,
     * an exception is propagated to the caller. Logs the refresh event.
     *
     * @param workboxId The unique id of the Workbox resource
     * @param client Client for connecting to the Workbox server
     * @return Newly fetched Workbox API token.
     */
    private suspend fun fetchAndCacheNewToken(
        workboxId: Int,
        client: HLWorkboxClientBase
    ): String = suspendCoroutine { continuation ->
        // Attempt to fetch a new workbox token
        client.getWorkboxById(
            workboxId
        ).done { responseMap ->
            // Retrieve the new token
            val token: String = responseMap["token"] as String
            // Store the new token locally
            tokens[workboxId] = token
            // Log the token refresh
            Timber.d("ANDR-3578 token refreshed")
            // Return to the caller
            continuation.resume(token)
        }.fail { exception ->
            // Exception handled in the catch block in `performNetworkOperation`
            continuation.resumeWithException(exception)
        }
    }

    /**
     * Executes the passed operation using the Workbox API on the IO dispatcher,
     * and ensures there is an available token. If that token has expired,
     * it will be refreshed once, and the operation will be re-executed.
     *
     * @param client Workbox client
     * @param workboxId The Workbox ID for which the token is used.
     * @param networkCall Executes the network request with the Workbox token.
     * @param handleResponse Handles the response returned from the network request.
     * @param handleError Handles any exception thrown during the request or
     * while fetching or refreshing the token; its result is returned.
     */
    suspend fun <T, R> performNetworkOperation(
        client: HLWorkboxClientBase,
        workboxId: Int,
        networkCall: (String) -> Promise<out R, Throwable, out Void?>,
        handleResponse: (R) -> T,
        handleError: (Throwable) -> T
    ): T = withContext(Dispatchers.IO) {
        // Any Exception from the token lookup, the refresh or the request itself ends here, and
        // the result of handleError is returned in place of handleResponse.
        try {
            // Retrieve the cached Workbox token if it exists, else fetch a new token
            var token: String = getTokenForWorkbox(workboxId, client)
            // Attempt the network request (will only refresh on the second run)
            repeat(2) {
                // Only a BallyhooException marked as an expired auth token on the first pass (it
                // == 0) causes a refresh and a second attempt. Every other failure, or any failure
                // on the second pass, is rethrown to the outer catch.
                try {
                    // Execute the request API to handle network requests with a token
                    val result: R = suspendCancellableCoroutine { continuation ->
                        networkCall(token).done { response ->
                            continuation.resume(response)
                        }.fail { exception ->
                            continuation.resumeWithException(exception)
                        }
                    }
                    // Use the caller-provided functionality to handle the request's response
                    return@withContext handleResponse(result)
                } catch (e: BallyhooException) {
                    // Handle the scenario where the Workbox API token has expired
                    if (BallyhooExceptionDB.isAuthTokenExpiredException(e) && it == 0) {
                        // Token is expired and this is our first attempt; refresh token and retry
                        token = refreshToken(workboxId, client)
                    } else {
                        // Token wasn't expired, or this is our second attempt
                        throw e
                    }
                }
            }
            // Each pass either returns or throws, so this line is reached only if that loop logic
            // changes; it still ends in handleError.
            throw IllegalStateException("Unexpected state in performNetworkOperation")
        } catch (e: Exception) {
            // The network operation failed unrecoverably
            handleError(e)
        }
    }

    /**
     * Refreshes a workbox API token, storing it in memory, and logs.
     *
     * @param workboxId The workbox ID for which to refresh the token
     */
    private suspend fun refreshToken(workboxId: Int, client: HLWorkboxClientBase): String {
        // Always fetches, ignoring the cache, and overwrites the stored token for this id, so the
        // retry and later calls use the new one.
        return fetchAndCacheNewToken(workboxId, client)
    }
}
