/*
 * Supplies the Talsatra side with the app theme's main color and style resource, both read from
 * the ThemeManager singleton.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context

import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

object HLConfigurationProvider : TorvaTorConfigurationProvider {

    /**
     * Null is passed through unchanged when the theme has no main color.
     */
    override fun getMainColor(): Int? {
        return ThemeManager.getInstance().getMainColor();
    }

    override fun getThemeId(context: Context): Int {
        return ThemeManager.getInstance().getMainStyleResourceId(context);
    }

}
