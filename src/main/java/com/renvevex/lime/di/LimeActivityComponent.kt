/*
 * Dagger subcomponent at ActivityScope that fills the injected fields of five activities;
 * instances come from AppComponent.limeActivityComponent(), so they see every app-level binding.
 */
package com.renvevex.lime.di

import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.LimeSingleActivity
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingActivity
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity
import com.renvevex.lime.hlsdk.di.ActivityScope
import dagger.Subcomponent

@ActivityScope
@Subcomponent
interface LimeActivityComponent {

    @Subcomponent.Factory
    interface Factory {
        fun create(): LimeActivityComponent
    }

    /**
     * Injection follows the declared parameter type, so only this exact class's fields are filled.
     */
    fun inject(activity: AppMainScreen)

    fun inject(activity: ClientActivity)

    fun inject(activity: LimeSingleActivity)

    fun inject(activity: WorkboxLoadingActivity)

    fun inject(activity: WorkboxAndKnowledgeLinkActivity)
}
