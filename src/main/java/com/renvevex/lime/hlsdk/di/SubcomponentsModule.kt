/*
 * Declares MessageComponent as a subcomponent of any component that installs this module.
 */
package com.renvevex.lime.hlsdk.di

import com.renvevex.lime.hlsdk.message.di.MessageComponent
import dagger.Module

@Module(subcomponents = [MessageComponent::class])
object SubcomponentsModule
