/*
 * Holds a uuid together with its token and refresh strings as an immutable value.
 */
package com.renvevex.libballyhooj.client.models

data class ApplianceRegistrationInfo(
  val uuid: String,
  val token: String,
  val refresh: String,
)
