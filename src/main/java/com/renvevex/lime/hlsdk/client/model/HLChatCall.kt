/*
 * Models a chat call over an optional user array, reporting Type.CHAT.
 */
package com.renvevex.lime.hlsdk.client.model

import com.renvevex.libballyhooj.client.models.User

class HLChatCall(val users: Array<User>?) : HLAbstractCall(true) {

  override fun getCallType(): Type =
    Type.CHAT
}
