/*
 * Wraps an existing GaldrSession as a JOIN_ACTIVE_SESSION call, passing false to HLAbstractCall.
 */
package com.renvevex.lime.hlsdk.client.model

import com.renvevex.libballyhooj.client.models.GaldrSession

class JoinActiveSessionCall(val session: GaldrSession) : HLAbstractCall(false) {

  override fun getCallType(): Type =
    Type.JOIN_ACTIVE_SESSION
}
