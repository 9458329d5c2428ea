/*
 * Snapshot of the knowledge screen's pending UI actions: true booleans request dialogs, non-null
 * Events carry one-shot signals, and the defaults mean nothing is pending.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

data class UiState(
    val searchVisibilityEvent: Event<Boolean>? = null,
    val openSortDialogEvent: Boolean = false,
    val openFilterDialogEvent: Boolean = false,
    val openFavoriteEvent: Boolean = false,
    val openUploadKnowledgeDialogEvent: Boolean = false,
    val dataRefreshEvent: Event<Boolean>? = null
)
