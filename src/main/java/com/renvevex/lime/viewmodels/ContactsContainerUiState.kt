package com.renvevex.lime.viewmodels

/**
 * Which contact tabs the container shows, whether the Talsatra tiles are enabled, and whether the
 * user has changed the contacts page since the screen opened.
 */
data class ContactsContainerUiState(
    val hasTeamTab: Boolean,
    val hasDirectoryTab: Boolean,
    val hasPersonalTab: Boolean,
    val isTalsatraEnabled: Boolean,
    val contactsPageChanged: Boolean = false
)
