package com.renvevex.lime.hlsdk.message.di

import java.io.Serializable

/** Holds the data passed into the chat component factories. */
data class GssChatScopeData(val localParticipantId: String): Serializable {
}
