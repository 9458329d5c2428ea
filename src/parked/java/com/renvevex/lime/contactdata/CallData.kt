package com.renvevex.lime.contactdata

import com.renvevex.libballyhooj.model.Callable

/**
 * Bundles the callable to start with whether audio-plus mode is switched on automatically.
 */
data class CallData (
    val callable: Callable<*>,
    val autoEnableAudioPlusMode: Boolean
)
