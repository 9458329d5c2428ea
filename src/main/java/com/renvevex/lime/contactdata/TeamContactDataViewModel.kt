/*
 * Team contact view model; showGroups is used only to build its TeamContactDataSourceFactory, and
 * changeOnlyParticularUser is true.
 */
package com.renvevex.lime.contactdata

class TeamContactDataViewModel (type: Int, private val showGroups: Boolean): ContactDataViewModel(type, false){

    override fun createContactDataSourceFactory(): ContactDataSourceFactory {
        return TeamContactDataSourceFactory(showGroups)
    }

    override val changeOnlyParticularUser: Boolean
        get() = true
}
