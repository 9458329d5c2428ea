/*
 * Dagger subcomponent at ServiceScope, created through AppComponent.limeServiceComponent(), that
 * injects FcmListenerService and BallyhooService with app-level bindings.
 */
package com.renvevex.lime.di

import com.renvevex.lime.hlsdk.di.ServiceScope
import com.renvevex.lime.services.BallyhooService
import com.renvevex.lime.services.FcmListenerService
import dagger.Subcomponent

@ServiceScope
@Subcomponent
interface LimeServiceComponent {

    @Subcomponent.Factory
    interface Factory {
        fun create(): LimeServiceComponent
    }

    fun inject(service: FcmListenerService)

    fun inject(service: BallyhooService)
}
