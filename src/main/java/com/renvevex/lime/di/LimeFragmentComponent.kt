/*
 * Dagger subcomponent at FragmentScope that injects the welcome, post-call, invite and workbox
 * fragments. Each instance comes from AppComponent.limeFragmentComponent().create(), and a
 * FragmentScope binding is cached per component instance, so it is shared only among fragments
 * injected through the same instance.
 */
package com.renvevex.lime.di

import com.renvevex.lime.controllers.welcome.HLWelcomeFragment
import com.renvevex.lime.fragments.PersonalContactCollectionFragment
import com.renvevex.lime.fragments.SendIndirectInviteFragment
import com.renvevex.lime.fragments.StandardPostCallFragment
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListFragment
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatFragment
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsFragment
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListFragment
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaFragment
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxFragment
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantFragment
import com.renvevex.lime.hlsdk.di.FragmentScope
import dagger.Subcomponent

@FragmentScope
@Subcomponent
interface LimeFragmentComponent {

    @Subcomponent.Factory
    interface Factory {
        /**
         * Takes no seed values and lists no modules, so every binding these fragments receive
         * comes from the parent AppComponent graph.
         */
        fun create(): LimeFragmentComponent
    }

    /**
     * Members injection follows the declared parameter type, so a subclass of a listed fragment
     * gets only the listed class's fields filled unless it has its own overload.
     */
    fun inject(fragment: HLWelcomeFragment)

    //LIME Specific Fragments
    fun inject(fragment: PersonalContactCollectionFragment)

    fun inject(fragment: SendIndirectInviteFragment)

    fun inject(fragment: StandardPostCallFragment)

    /**
     * Dagger generates an injector only for the types listed here, so a new fragment needs its own
     * overload.
     */
    fun inject(fragment: ActiveWorkboxListFragment)

    fun inject(fragment: WorkboxChatFragment)

    fun inject(fragment: WorkboxDetailsFragment)

    fun inject(fragment: HistoryWorkboxListFragment)

    fun inject(fragment: WorkboxMediaFragment)

    fun inject(fragment: SelectWorkboxFragment)

    fun inject(fragment: WorkboxDisplayFragment)

    fun inject(fragment: WorkboxParticipantsFragment)

    fun inject(fragment: InviteWorkboxParticipantFragment)

    fun inject(fragment: InviteWorkboxExternalParticipantFragment)

    fun inject(fragment: InviteWorkboxInternalParticipantFragment)
}
