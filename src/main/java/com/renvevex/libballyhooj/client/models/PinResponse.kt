/*
 * Holds a pin with its uuid, lifetime and start time, and toString renders these as a JSON-style
 * object.
 */
package com.renvevex.libballyhooj.client.models

data class PinResponse(
  val pin: String,
  val uuid: String,
  val lifeTime: Int,
  val startTime: Long
) {
  override fun toString(): String {
    return "{\"pin\":\"$pin\",\"uuid\":\"$uuid\",\"lifeTime\":$lifeTime,\"startTime\":$startTime}"
  }
}
