/*
 * Holds the main screen's display state as one immutable value, where the all-default instance
 * means signed out, UI disabled, nothing shown, zero counts and no unreachable message.
 */
package com.renvevex.lime.viewmodels

/**
 * Being a data class gives it value equality and copy(), so a new state can change a single field
 * while keeping every other one.
 */
data class AppMainScreenUiState(
  val isSignedIn: Boolean = false,
  val isShowingFab: Boolean = false,
  val isShowingConnecting: Boolean = false,
  val canManageContacts: Boolean = false,
  val incomingContactRequestCount: Int = 0,
  val isShowingMessages: Boolean = false,
  val isUiEnabled: Boolean = false,
  val unreadMessageCount: Int = 0,
  val isInEnterprise: Boolean = false,
  val isShowingOnCallToggle: Boolean = false,
  val doNotDisturbMenu: DoNotDisturbMenuUi = DoNotDisturbMenuUi(false, false),
  val userUnreachableMessage: UserUnreachableMessage? = null,
  val isTalsatraEnabled: Boolean = false
)
