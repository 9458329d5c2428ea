package com.renvevex.lime.hlsdk.misc.theme

import android.content.Context
import android.util.TypedValue
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The enterprise colour restyles the screens: the style ThemeManager looks up for it (T_<rrggbb>, the colour rounded
 * to its 15-step subset) exists and makes that colour the theme's primary colour; with no colour there is no style.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerStyleTest {
    @Test
    fun enterpriseColourFindsItsStyle() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val themes = ThemeManager.getInstance()
        themes.setMainColor(context, null, false)
        assertEquals(0, themes.getMainStyleResourceId(context))
        themes.setMainColor(context, 0xFF1E7B34.toInt(), false)
        val theme = context.resources.newTheme()
        theme.applyStyle(themes.getMainStyleResourceId(context), true)
        val primary = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, primary, true)
        assertEquals(0xFF1E782D.toInt(), primary.data)
    }
}
