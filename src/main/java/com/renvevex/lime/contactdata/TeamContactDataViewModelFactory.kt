/*
 * ViewModelProvider factory that builds TeamContactDataViewModel with the stored type and
 * showGroups, since the model has no no-argument constructor.
 */
package com.renvevex.lime.contactdata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TeamContactDataViewModelFactory(private val type: Int, private val showGroups: Boolean)
    : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            // Matches TeamContactDataViewModel or any supertype of it; every other class throws
            // IllegalArgumentException.
            when {
                isAssignableFrom(TeamContactDataViewModel::class.java) ->
                    TeamContactDataViewModel(type, showGroups)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class")
            } as T
        }
}
