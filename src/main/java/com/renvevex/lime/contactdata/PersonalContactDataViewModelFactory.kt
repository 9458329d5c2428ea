/*
 * Builds a PersonalContactDataViewModel with the stored type when asked for that class or one of
 * its supertypes; for any other class, create throws IllegalArgumentException.
 */
package com.renvevex.lime.contactdata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PersonalContactDataViewModelFactory(private val type: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            when {
                isAssignableFrom(PersonalContactDataViewModel::class.java) ->
                    PersonalContactDataViewModel(type)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class")
            } as T
        }
}
