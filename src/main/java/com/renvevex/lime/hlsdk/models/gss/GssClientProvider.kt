package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.GssClientInterface

/**
 * Functional interface for lambdas.
 */
fun interface GssClientProvider {

    /**
     * Get the GSS client interface
     * @return the GSS client interface (a null client stands in while disconnected)
     */
    fun getGssClient(): GssClientInterface
}
