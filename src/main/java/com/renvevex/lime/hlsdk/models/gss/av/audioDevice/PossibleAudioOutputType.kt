/*
 * Pairs an OutputType with an optional name and a mutable selected flag.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

data class PossibleAudioOutputType(
    val outputType: OutputType,
    var selected: Boolean = false,
    val name: String? = null
)
