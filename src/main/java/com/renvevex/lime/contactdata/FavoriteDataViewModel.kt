/*
 * Contact view model backed by FavoritesDataSourceFactory; among the shown subclasses, it alone
 * sets changeOnlyParticularUser to false.
 */
package com.renvevex.lime.contactdata

class FavoriteDataViewModel (type: Int): ContactDataViewModel(type, false){

    override val changeOnlyParticularUser: Boolean
        get() = false

    override fun createContactDataSourceFactory(): ContactDataSourceFactory {
        return FavoritesDataSourceFactory()
    }
}
