package com.renvevex.lime.controllers.contracts

/**
 * loginLink is nullable; nothing in this contract ties a non-null link to isInstantUser.
 */
interface InstantUserHandler {
  /**
   * Indicate whether the current user is an instant user
   * */
  val isInstantUser: Boolean

  /**
   * Contract required to fetch login link for an instant user
   *
   * @return Login link for an instant user
   * */
  val loginLink: String?
}
