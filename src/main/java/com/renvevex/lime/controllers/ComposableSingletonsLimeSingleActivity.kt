package com.renvevex.lime.controllers

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.renvevex.lime.controllers.about.AboutScreen

/**
 * object that provide to constant Composable functions.
 *
 * Avoids unnecessary parameters change and recomposition.
 */
internal object ComposableSingletonsLimeSingleActivity {
      /**
       * Held in one field so the destination always receives the same lambda instance across
       * recompositions.
       */
      val lambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      AboutScreen()
      }
}
