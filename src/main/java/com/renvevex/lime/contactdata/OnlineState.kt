/*
 * Online ContactState holding a nullable paged UiCallable list plus search, action-mode and
 * progress flags.
 */
package com.renvevex.lime.contactdata

import androidx.paging.PagedList

data class OnlineState(
    val list: PagedList<UiCallable>?,
    val searchViewVisible: Boolean = false,
    val inActionMode: Boolean = false,
    val actionModeTitle: String? = null,
    val showProgress: Boolean=false
): ContactState
