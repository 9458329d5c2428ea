package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.GssClientInterface

/**
 * Functional interface for lambdas. A null result means no client is available.
 */
fun interface GssClientProvider {

    /**
     * Get the GSS client interface
     * @return nullable GSS client interface
     */
    fun getGssClient(): GssClientInterface?
}
