/*
 * Bundles one message search result for display, with its other participants and a callback
 * invoked when it is selected.
 */
package com.renvevex.lime.viewmodels

import com.renvevex.libballyhooj.client.models.User

data class SearchedMessageUi(
    val id: String,
    val senderName: String,
    val groupName: String,
    val isOneToOneMessage: Boolean,
    val time: String,
    val message: String,
    val otherUsers: Array<User>,
    val onSelected: () -> Unit
)
