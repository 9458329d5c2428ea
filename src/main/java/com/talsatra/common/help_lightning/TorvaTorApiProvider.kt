package com.talsatra.common.help_lightning

/**
 * Supplies the credentials and URLs used for the API calls.
 */
interface TorvaTorApiProvider {
    fun getBaseUrl(): String
    fun getApiKey(): String
    fun getUserId(): String
    fun getAuthToken(): String
    fun authenticate()
    /**
     * Checks whether a response status calls for a new auth token.
     */
    fun isTokenRefreshRequired(responseStatus: Int): Boolean
    @Throws(Exception::class)
    fun refreshAuthToken(): String

    fun getTranslationFieldUrl(): String
}
