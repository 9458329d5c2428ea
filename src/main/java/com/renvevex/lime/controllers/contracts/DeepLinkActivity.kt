package com.renvevex.lime.controllers.contracts

/**
 * getDeepLink suspends and may return null, so callers must handle a missing link.
 */
interface DeepLinkActivity {
  /**
   * Indicate whether a deep link still needs to be handled
   * */
  val isLinkNeedsToBeHandled: Boolean

  /**
   * Contract required to fetch and send deep link accordingly to the caller
   *
   * @return Deep link
   * */
  suspend fun getDeepLink(): String?

  /**
   * Callback once the deep link has been handled
   * */
  fun onLinkHandled()
}
