/*
 * Adds nothing to AbsChatAdapter; it only passes the context and the resource repository up to it.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.content.Context
import com.renvevex.lime.hlsdk.message.AbsChatAdapter
import com.renvevex.lime.hlsdk.message.ResourceRepository

class ChatAdapter(context: Context, resourceRepository: ResourceRepository)
    : AbsChatAdapter(context, resourceRepository)
