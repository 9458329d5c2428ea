/*
 * Holds an optional document Uri and optional chat text, both null by default.
 */
package com.renvevex.lime.hlsdk.message.ai

import android.net.Uri

data class InCallUiState(
    val documentSharingUri : Uri? = null ,
    val shareMessageToChat : String? = null
)
