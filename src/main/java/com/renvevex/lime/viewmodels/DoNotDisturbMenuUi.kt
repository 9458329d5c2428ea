/*
 * Holds two flags: whether the do-not-disturb menu is showing and whether the user is available.
 */
package com.renvevex.lime.viewmodels

data class DoNotDisturbMenuUi(
    val isShowing: Boolean,
    val userIsAvailable: Boolean
)
