/*
 * Declares the application-wide Dagger graph at AppScope, which draws its upstream bindings from
 * an SdkComponent passed to the factory and adds the listed modules on top. The app injects itself
 * once, reads the two repositories directly, and obtains factories for the activity, service,
 * fragment and session-message subcomponents, which inherit every binding of this graph.
 */
package com.renvevex.lime.di

import com.renvevex.lime.LimeApp
import com.renvevex.lime.data.di.DatabaseModule
import com.renvevex.lime.hlsdk.di.AppScope
import com.renvevex.lime.hlsdk.di.SdkComponent
import com.renvevex.lime.hlsdk.di.ViewModelBuilderModule
import com.renvevex.lime.message.di.SessionMessageComponent
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.di.WorkboxModule
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.di.WorkboxMessagesModule
import dagger.Component

@AppScope
@Component(
    dependencies = [SdkComponent::class],
    modules = [
        LimeSubComponentsModule::class,
        ViewModelBuilderModule::class,
        WorkboxBindingModule::class,
        WorkboxModule::class,
        DatabaseModule::class,
        WorkboxMessagesModule::class,
        TalsatraModule::class
    ]
)
interface AppComponent {

    fun inject(app: LimeApp)

    val workboxRepository: WorkboxRepository

    fun getWorkboxChatRepository() : WorkboxMessagesRepository

    //Factories
    @Component.Factory
    interface Factory {
        /**
         * The SdkComponent must be built first, because Dagger reads its provision methods as
         * inputs to this graph.
         */
        fun create(sdkComponent: SdkComponent): AppComponent
    }

    fun limeActivityComponent(): LimeActivityComponent.Factory
    fun limeServiceComponent(): LimeServiceComponent.Factory
    fun limeFragmentComponent(): LimeFragmentComponent.Factory
    fun sessionMessageComponent(): SessionMessageComponent.Factory

}
