/*
 * Contact view model that loads through EnterpriseDirectoryDataSourceFactory, passes false to the
 * base constructor and reports changeOnlyParticularUser as true.
 */
package com.renvevex.lime.contactdata

class EnterpriseDirectoryDataViewModel(type: Int): ContactDataViewModel(type,false){

    override val changeOnlyParticularUser: Boolean
        get() = true

    override fun createContactDataSourceFactory(): ContactDataSourceFactory {
        return EnterpriseDirectoryDataSourceFactory()
    }
}
