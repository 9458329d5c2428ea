/*
 * Immutable caption entry that ties caption text to a StateParticipant and flags final text.
 */
package com.renvevex.lime.hlsdk.models.gss.av.captions

import com.renvevex.libballyhooj.gss.models.StateParticipant

data class LiveCaption(
        val id: String,
        val participant: StateParticipant,
        val caption: String,
        val isFinal: Boolean
)
