/*
 * Wraps content in a Material 3 theme whose primary color follows ThemeManager's LiveData, and
 * falls back to HLColor. Light mode also paints the status bar with that color.
 */
package com.renvevex.lime.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import timber.log.Timber

val HLColor = Color(0xFF00A8E2)

private const val DEFAULT_SURFACE = 240

@Composable
fun LimeTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit
) {
  // observeAsState yields null until the LiveData emits, so the first frame uses HLColor. A failed
  // conversion is logged and also falls back to HLColor.
  val primaryColor = ThemeManager.getInstance().mainColorLiveData
    .observeAsState().value?.run {
      try {
        Color(this)
      } catch (e: Exception) {
        Timber.e(e)
        HLColor
      }
    }
    ?: HLColor

  // Only the light scheme overrides surface, with an opaque gray that has all three channels at
  // 240; the dark scheme keeps Material's default surface.
  val colorScheme = if (darkTheme)
    darkColorScheme(
      primary = primaryColor,
      primaryContainer = primaryColor
    )
  else
    lightColorScheme(
      primary = primaryColor,
      primaryContainer = primaryColor,
      surface = Color(DEFAULT_SURFACE, DEFAULT_SURFACE, DEFAULT_SURFACE)
    )

  val view = LocalView.current
  // Skipped in edit mode because a preview has no real Activity window.
  if (!view.isInEditMode) {
    // SideEffect runs after every successful composition, so the status bar follows changes to the
    // primary color.
    SideEffect {
      if (!darkTheme) {
        // The cast throws unless the view's context is an Activity.
        val window = (view.context as Activity).window
        window.statusBarColor = colorScheme.primary.toArgb()
        // False makes the status bar icons light, to contrast with the primary color behind them.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
      }
    }
  }

  MaterialTheme(
    colorScheme = colorScheme,
    content = content
  )
}
