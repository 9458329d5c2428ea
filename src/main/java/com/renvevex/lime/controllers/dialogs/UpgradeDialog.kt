/*
 * Shows an upgrade prompt that inserts appName into a string resource, with one confirm button
 * that runs onConfirm. A preview renders it with sample values.
 */
package com.renvevex.lime.controllers.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.renvevex.lime.R
import timber.log.Timber

/**
 * Common dialog modal to prompt user about version upgrade
 * */
@Composable
fun UpgradeDialog(
  appName: String = "",
  onConfirm: () -> Unit = {}
) {
  // Dismiss requests are ignored, so the dialog stays on screen until the caller stops composing
  // it.
  AlertDialog(
    onDismissRequest = { },
    confirmButton = {
      TextButton(onConfirm) {
        Text("Ok")
      }
    },
    title = {
    },
    text = {
      Text(stringResource(R.string.INVALID_PROTOCOL_MSG, appName))
    })
}

@Preview
@Composable
fun PreviewUpgradeDialog() {
  UpgradeDialog("Lime", onConfirm = { Timber.d("onConfirm") })
}
