/*
 * Activity-scoped Dagger subcomponent, created through its factory, that injects dependencies into
 * InCallActivity.
 */
package com.renvevex.lime.hlsdk.di

import com.renvevex.lime.hlsdk.controllers.InCallActivity
import dagger.Subcomponent

@ActivityScope
@Subcomponent
interface SdkActivityComponent {
    fun inject(activity: InCallActivity)

    @Subcomponent.Factory
    interface Factory {
        fun create(): SdkActivityComponent
    }
}
