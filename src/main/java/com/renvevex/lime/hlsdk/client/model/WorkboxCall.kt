/*
 * Ties a GaldrSession to a WORKBOX call; the caller's startInMiniView flag goes straight to
 * HLAbstractCall.
 */
package com.renvevex.lime.hlsdk.client.model

import com.renvevex.libballyhooj.client.models.GaldrSession

class WorkboxCall(val galdrSession: GaldrSession, startInMiniView: Boolean) :
  HLAbstractCall(startInMiniView) {

  override fun getCallType(): Type =
    Type.WORKBOX
}
