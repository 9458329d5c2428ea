package com.renvevex.lime.controllers.contracts

/**
 * Callers receive the name only through the callback, never as a return value.
 */
interface AnonymousNameProvider {
  /**
   * Requests the display name of anonymous Lime users
   *
   * @param callback Callback to receive the display name
   * */
  fun requestAnonymousDisplayName(callback: (String) -> Unit)
}
