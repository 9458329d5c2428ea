/*
 * Pairs a Callable with flags for which actions to show, mutable selection and expansion state,
 * and the click handlers for each action.
 */
package com.renvevex.lime.contactdata

import com.renvevex.libballyhooj.model.Callable

/**
 * Data-class equality covers every property, including the lambdas and the mutable selected and
 * expanded flags, so changing a flag or passing new lambdas makes otherwise identical instances
 * unequal.
 */
data class UiCallable(
        val callable: Callable<*>,
        val shouldShowActionMessage: Boolean,
        val shouldShowActionInvite: Boolean,
        val shouldShowActionVideo: Boolean,
        val shouldShowActionAudio: Boolean,
        var selected: Boolean,
        var expanded: Boolean,
        val onFavoriteIconClicked: () -> Unit,
        val onInviteIconClicked: () -> Unit,
        val onVideoCallIconClicked: () -> Unit,
        val onAudioCallIconClicked: () -> Unit,
        val onMessageIconClicked: () -> Unit,
        val onItemClicked: (UiCallable) -> Unit,
        val onItemLongClicked: (UiCallable) -> Boolean,
        val onGroupClicked: () -> Unit,
        val onGroupLongClicked: () -> Boolean,
        val isVisible: Boolean
)
