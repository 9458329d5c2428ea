/*
 * Dagger subcomponent for one chat session: its factory binds a SessionData instance,
 * GaldrMessageModule builds scoped repositories from it, and inject fills SessionChatFragment.
 */
package com.renvevex.lime.message.di

import com.renvevex.lime.hlsdk.di.GaldrChatScope
import com.renvevex.lime.message.SessionChatFragment
import dagger.BindsInstance
import dagger.Subcomponent

@Subcomponent(
    modules = [GaldrMessageModule::class]
)
@GaldrChatScope
interface SessionMessageComponent {
    fun inject(fragment: SessionChatFragment)

    @Subcomponent.Factory
    interface Factory {
        fun create(@BindsInstance sessionData: SessionData): SessionMessageComponent
    }
}
