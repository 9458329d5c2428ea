/*
 * Callback receiving a navigation change together with a currently-active flag.
 */
package com.talsatra.baseclient.activities.main_activity

interface OnNavigationChangedListener {

    fun onNavigationChanged(currentlyActive : Boolean)

}
