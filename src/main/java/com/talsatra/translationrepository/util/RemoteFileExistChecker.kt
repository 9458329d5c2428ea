package com.talsatra.translationrepository.util

import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * HTTP status code for Not Found.
 */
private const val HTTP_NOT_FOUND_ERROR = 404

internal class RemoteFileExistChecker(private val client: OkHttpClient) {

    /**
     * Uses a HEAD request, so only headers are fetched. Only a 404 answer means the file is
     * missing; any failure to get an answer also gives false.
     */
    fun checkRemoteFileExists(url: String): Boolean {
        Timber.d("checkRemoteFileExists: $url")
        return try {
            val request = Request.Builder().url(url).head().build()
            client.newCall(request).execute().use { it.code != HTTP_NOT_FOUND_ERROR }
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
    }
}
