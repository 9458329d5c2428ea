/*
 * Carries a video effect code for the participant with the given id.
 */
package com.renvevex.lime.hlsdk.models.renderer.events

data class ParticipantVideoEffectEvent(
    val participantId: String,
    val videoEffect: Int
)
