package com.renvevex.lime.contactdata

import com.renvevex.libballyhooj.model.Callable

/**
 * Bundles the callable to start with whether the call was asked for as a video call.
 */
data class CallData (
    val callable: Callable<*>,
    val videoCall: Boolean
)
