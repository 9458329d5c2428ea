/*
 * Immutable UI state holding an optional document-sharing URI, where null means none.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.net.Uri

data class InCallUiState(
    val documentSharingUri: Uri?
)
