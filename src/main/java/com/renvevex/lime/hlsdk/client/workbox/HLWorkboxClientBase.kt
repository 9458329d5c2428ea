package com.renvevex.lime.hlsdk.client.workbox

import org.jdeferred2.Promise

/** HLSDK user Limebook workbox API client. */
interface HLWorkboxClientBase {
  /**
   * Sends the request to get a workbox based on the id.
   *
   * @param workboxId      id of the workbox that is being requested.
   */
  fun getWorkboxById(workboxId: Int): Promise<out Map<String, Any?>, Throwable, out Void?>
}
