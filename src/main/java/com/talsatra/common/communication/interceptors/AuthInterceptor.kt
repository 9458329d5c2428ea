/*
 * Retries a failed request once with a new auth token when the error body's code calls for a
 * refresh. intercept runs the request and reads a copy of the error body. It parses that copy
 * through HLErrorResponse and asks the api provider whether the code needs a refresh.
 * refreshAuthToken uses one shared lock, so only one thread refreshes at a time. Threads that
 * arrive during a refresh block until it ends, then reuse the provider's current token. If the
 * refresh throws, the first failed response is returned.
 */
package com.talsatra.common.communication.interceptors

import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.communication.baseResponses.HLErrorResponse
import com.talsatra.common.help_lightning.TorvaTorApiProvider

import java.util.concurrent.locks.ReentrantLock

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class AuthInterceptor: Interceptor {

    private val refreshLock = ReentrantLock()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val apiProvider = BaseTalsaTraApplication.getInstance().hlApiProvider

        if (!response.isSuccessful) {
            // peekBody copies the body, so the response handed back can still be read by its
            // caller.
            val body = response.peekBody(Long.MAX_VALUE).string()
            Timber.d("Request failed: code=${response.code}, body=$body")

            val errorResponse = HLErrorResponse.fromJson(body)
            if (errorResponse?.code != null && apiProvider.isTokenRefreshRequired(errorResponse.code)) {
                try {
                    val newAuthToken = refreshAuthToken(apiProvider)
                    val retryRequest = request.newBuilder()
                            .header(BaseHeadersInterceptor.HLHeader.AUTH.headerName, newAuthToken)
                            .build()
                    // Closing the first response frees its connection before the retry is sent.
                    response.close()
                    return chain.proceed(retryRequest)

                } catch (e: Exception) {
                    Timber.e(e, "Access token refresh fail")
                }
            }
        }

        return response
    }

    private fun refreshAuthToken(apiProvider: TorvaTorApiProvider): String {
        val result: String
        if (refreshLock.tryLock()) {
            Timber.d("AuthInterceptor: perform auth token refresh")
            try {
                result = apiProvider.refreshAuthToken()
            } finally {
                refreshLock.unlock()
            }
        } else {
            Timber.d("AuthInterceptor: wait for auth token refresh")
            refreshLock.lock()
            try {
                result = apiProvider.authToken
            } finally {
                refreshLock.unlock()
            }
        }

        return result
    }
}
