/*
 * Gives ViewModelProvider an EnterpriseDirectoryDataViewModel built with this factory's type.
 * isAssignableFrom also accepts a supertype such as ViewModel itself; any other class throws
 * IllegalArgumentException.
 */
package com.renvevex.lime.contactdata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EnterpriseDirectoryDataViewModelFactory(private val type: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            when {
                isAssignableFrom(EnterpriseDirectoryDataViewModel::class.java) ->
                    EnterpriseDirectoryDataViewModel(type)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class")
            } as T
        }
}
