/*
 * Adds AiChatBoxViewModel to Dagger's ViewModel map under its class key, so the map-based factory
 * can create it for the AI chat screen.
 */
package com.renvevex.lime.hlsdk.message.di.ai

import androidx.lifecycle.ViewModel
import com.renvevex.lime.hlsdk.di.ViewModelKey
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
interface AiMessageBindingModule {

  @Binds
  @IntoMap
  @ViewModelKey(AiChatBoxViewModel::class)
  fun bindViewModel(viewmodel: AiChatBoxViewModel): ViewModel
}
