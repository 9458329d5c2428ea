/*
 * Lays out a full-screen Material surface with a padded, centered column: the app name in
 * headlineSmall style above a version line.
 */
package com.renvevex.lime.controllers.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvevex.lime.BuildConfig
import com.renvevex.lime.R

/**
 * Shows the app name and the version the app was built as.
 */
@Composable
fun AboutScreen() {
  Surface(modifier = Modifier.fillMaxSize()) {
    Column(
      modifier = Modifier.padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
      // about_version is a format string whose argument is filled by DISPLAY_VERSION_NAME from the
      // build configuration, so the shown version follows the build rather than a resource.
      Text(stringResource(R.string.about_version, BuildConfig.DISPLAY_VERSION_NAME))
    }
  }
}
