/*
 * Contract for a host that opens its drawer when openDrawer is called.
 */
package com.talsatra.baseclient.activities.main_activity

interface DrawerHolder {

    fun openDrawer()
}
