/*
 * Adds ChatBoxViewModel to Dagger's ViewModel map under its class key, so a map-based factory can
 * create it when the fragment asks for it.
 */
package com.renvevex.lime.hlsdk.message.di

import androidx.lifecycle.ViewModel
import com.renvevex.lime.hlsdk.di.ViewModelKey
import com.renvevex.lime.hlsdk.message.gss.ChatBoxViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class GssMessageBindingModule {

  @Binds
  @IntoMap
  @ViewModelKey(ChatBoxViewModel::class)
  abstract fun bindViewModel(viewmodel: ChatBoxViewModel):  ViewModel
}
