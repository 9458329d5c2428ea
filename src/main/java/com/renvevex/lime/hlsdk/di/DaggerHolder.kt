/*
 * Holds the root SdkComponent and lazily caches one message subcomponent and one AI message
 * subcomponent built from it. init must run before any plus call, because both calls read the
 * lateinit sdkComponent.
 */
package com.renvevex.lime.hlsdk.di

import android.content.Context
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.message.di.MessageComponent
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageComponent

object DaggerHolder {

    lateinit var sdkComponent: SdkComponent

    private var messageComponent: MessageComponent? = null

    private var aiMessageComponent: AiMessageComponent? = null

    fun init(context: Context) {
        sdkComponent = DaggerSdkComponent.factory().create(context.applicationContext)
    }

    /**
     * Returns the cached component if one exists, so sessionData is used only on the first call
     * after a clear.
     */
    fun plusGssMessageComponent(sessionData: GssChatScopeData): MessageComponent {
        return messageComponent ?: sdkComponent
            .messageComponent()
            .create(sessionData)
            .also {
                messageComponent = it
            }
    }

    /**
     * Dropping the cache makes the next plus call build a fresh component.
     */
    fun clearGssMessageComponent() {
        messageComponent = null
    }

    fun plusAiMessageComponent(sessionData: GssChatScopeData): AiMessageComponent {
        return aiMessageComponent ?: sdkComponent
            .aiMessageComponent()
            .create(sessionData)
            .also {
                aiMessageComponent = it
            }
    }

    fun clearAiMessageComponent() {
        aiMessageComponent = null
    }
}
