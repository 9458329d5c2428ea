/*
 * Supplies the connection settings, meaning base URL, key, user id and token, plus authentication,
 * token refresh and the translation file URL.
 */
package com.talsatra.common.help_lightning

interface TorvaTorApiProvider {
    val baseUrl: String
    val apiKey: String
    val userId: String
    val authToken: String
    fun authenticate()
    /**
     * Callers pass an HTTP response status to decide whether to call refreshAuthToken, which may
     * throw.
     */
    fun isTokenRefreshRequired(responseStatus: Int): Boolean
    @Throws(Exception::class)
    fun refreshAuthToken(): String

    fun getTranslationFieldUrl(): String?
}
