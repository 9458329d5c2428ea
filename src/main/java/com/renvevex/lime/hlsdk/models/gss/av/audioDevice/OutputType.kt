/*
 * Lists the four kinds of audio output that PossibleAudioOutputType can name.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

enum class OutputType {
    SPEAKER_PHONE,
    EAR_PIECE,
    HEAD_PHONES,
    BLUETOOTH
}
