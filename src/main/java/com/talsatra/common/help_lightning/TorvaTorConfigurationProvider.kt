/*
 * Gives the theme resource id for a context and an optional main colour.
 */
package com.talsatra.common.help_lightning

import android.content.Context

interface TorvaTorConfigurationProvider {
    fun getThemeId(context: Context): Int
    fun getMainColor(): Int?
}
