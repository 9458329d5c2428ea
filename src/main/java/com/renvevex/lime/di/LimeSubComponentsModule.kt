/*
 * Installs SessionMessageComponent as a child subcomponent of AppComponent's graph.
 */
package com.renvevex.lime.di

import com.renvevex.lime.message.di.SessionMessageComponent
import dagger.Module

@Module(
    subcomponents = [
        SessionMessageComponent::class
    ]
)
object LimeSubComponentsModule
