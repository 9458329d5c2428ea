/*
 * Gives ViewModelProvider a FavoriteDataViewModel built with this factory's type. Requesting a
 * class that the view model cannot be assigned to throws IllegalArgumentException.
 */
package com.renvevex.lime.contactdata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FavoriteDataViewModelFactory(private val type: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            when {
                isAssignableFrom(FavoriteDataViewModel::class.java) ->
                    FavoriteDataViewModel(type)
                else ->
                    throw IllegalArgumentException("Unknown ViewModel class")
            } as T
        }
}
