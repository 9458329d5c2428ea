package com.renvevex.lime.hlsdk.models.gss

/**
 * Functional interface for lambdas. A null result means no token is available.
 */
fun interface GssAuthTokenProvider {

    /**
     * Get the GSS auth token
     * @return nullable GSS auth token
     */
    fun getGssAuthToken(): String?
}
