/*
 * Dagger subcomponent for the AI chat screen, held for AiChatScope. It reuses GssChatScopeData as
 * its bound instance and injects AiChatBoxFragment from the AI binding and repository modules.
 */
package com.renvevex.lime.hlsdk.message.di.ai

import com.renvevex.lime.hlsdk.di.AiChatScope
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxFragment
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import dagger.BindsInstance
import dagger.Subcomponent

@AiChatScope
@Subcomponent(modules = [AiMessageBindingModule::class, AiMessageModule::class])
interface AiMessageComponent {
  @Subcomponent.Factory
  interface Factory{
    fun create(@BindsInstance sessionData: GssChatScopeData): AiMessageComponent
  }

  fun inject(fragment: AiChatBoxFragment)
}
