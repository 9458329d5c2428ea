/*
 * A Factory builds this subcomponent, which injects an InCallService and shares @ServiceScope
 * instances within itself.
 */
package com.renvevex.lime.hlsdk.di

import com.renvevex.lime.hlsdk.services.InCallService
import dagger.Subcomponent

/**
 * A subcomponent for SDK services.
 */
@ServiceScope
@Subcomponent
interface SdkServiceComponent {
    fun inject(activity: InCallService)

    @Subcomponent.Factory
    interface Factory {
        fun create(): SdkServiceComponent
    }
}
