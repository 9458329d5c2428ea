/*
 * Dagger subcomponent for the chat screen. Its factory binds the given GssChatScopeData into the
 * graph, and inject fills ChatBoxFragment's fields from both modules.
 */
package com.renvevex.lime.hlsdk.message.di

import com.renvevex.lime.hlsdk.di.GssChatScope
import com.renvevex.lime.hlsdk.message.gss.ChatBoxFragment
import dagger.BindsInstance
import dagger.Subcomponent

@GssChatScope
@Subcomponent(modules = [GssMessageBindingModule::class, GssMessageModule::class])
interface MessageComponent {
  @Subcomponent.Factory
  interface Factory{
    fun create(@BindsInstance sessionData: GssChatScopeData):MessageComponent
  }

  fun inject(fragment: ChatBoxFragment)
}
