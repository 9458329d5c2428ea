/*
 * Sealed set of named destinations, each object carrying a fixed string key in its destination
 * property.
 */
package com.renvevex.lime.controllers

sealed class NavigationDestination(val destination: String) {
    data object ImageResize : NavigationDestination("image_resize")
    data object UpgradeDialog : NavigationDestination("upgrade_dialog")
    data object AuthErrorDialog : NavigationDestination("auth_error_dialog")
    data object AboutScreen : NavigationDestination("about")
}
