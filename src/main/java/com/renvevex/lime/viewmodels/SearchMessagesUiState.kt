/*
 * Immutable search screen state: loading flag, selected message (null by default), search focus
 * and last query.
 */
package com.renvevex.lime.viewmodels

import com.renvevex.libballyhooj.client.models.SessionMessage

data class SearchMessagesUiState(
    val loadingMessages: Boolean,
    val selectedMessage: SessionMessage? = null,
    val hasFocusedSearch: Boolean,
    val lastQuery: String
)
