/*
 * Shows a blocking alert with one confirm button that runs onConfirm.
 */
package com.renvevex.lime.controllers.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AuthErrorDialog(onConfirm: () -> Unit = {}) {
  // Empty dismiss handler: outside taps and back presses do nothing.
  AlertDialog(onDismissRequest = { },
    confirmButton = {
      TextButton(onConfirm) {
      }
    },
    title = {
    },
    text = {
    })
}
