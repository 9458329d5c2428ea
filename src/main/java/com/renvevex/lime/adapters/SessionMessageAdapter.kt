/*
 * Chat message adapter that adds nothing to its base, passing the context and resource repository
 * straight through.
 */
package com.renvevex.lime.adapters

import android.content.Context
import com.renvevex.lime.hlsdk.message.AbsChatAdapter
import com.renvevex.lime.hlsdk.message.ResourceRepository

class SessionMessageAdapter (context: Context, resourceRepository: ResourceRepository)
    : AbsChatAdapter(context, resourceRepository)
