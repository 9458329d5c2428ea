/*
 * Displays an image from a URI, lets the user pick one of two resize options from a dropdown, and
 * turns the view model's state into either this screen or a finished Activity result. The
 * view-model overload collects state and maps each state to a call of the stateless overload with
 * different flags, or ends the Activity with a cancelled or OK result. The stateless overload
 * keeps only UI-local state, the menu's open flag and the chosen label. It reports the user's
 * choice upward as one boolean through onSendButtonClicked.
 */
package com.renvevex.lime.controllers.image_resize

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.renvevex.lime.R

@Composable
fun ImageResizeScreen(
    imageResizeViewModel: ImageResizeViewModel,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state recomposes this function and picks a branch again.
    when (val state = imageResizeViewModel.state.collectAsStateWithLifecycle().value) {
        ImageResizeViewModel.State.Fail -> {
            (LocalContext.current as Activity).apply {
                // A cancelled result carries no Intent, so the caller receives no image URI for
                // this outcome.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        is ImageResizeViewModel.State.Initial -> {
            // Initial uses the stateless overload's defaults: Send enabled and no error dialog.
            ImageResizeScreen(
                imageUri = state.uri,
                onSendButtonClicked = imageResizeViewModel::onSendButtonClicked,
                navigateBack = imageResizeViewModel::onNavigationBack,
            )
        }

        is ImageResizeViewModel.State.Processing -> {
            // Processing keeps the same image on screen but disables Send, so the user cannot
            // issue another send while this state lasts.
            ImageResizeScreen(
                imageUri = state.uri,
                onSendButtonClicked = imageResizeViewModel::onSendButtonClicked,
                enableSendButton = false,
                navigateBack = imageResizeViewModel::onNavigationBack,
            )
        }

        is ImageResizeViewModel.State.ProcessingError -> {
            // The error dialog is drawn over the screen while Send stays disabled. Dismissing it
            // only calls the view model, which decides the next state.
            ImageResizeScreen(
                imageUri = state.uri,
                onSendButtonClicked = imageResizeViewModel::onSendButtonClicked,
                enableSendButton = false,
                showErrorDialog = true,
                onErrorDialogDismiss = imageResizeViewModel::onErrorDialogDismissed,
                navigateBack = imageResizeViewModel::onNavigationBack,
            )
        }

        is ImageResizeViewModel.State.Success -> {
            (LocalContext.current as Activity).apply {
                // The output URI travels as the result Intent's data, so the calling Activity
                // reads it from Intent.data.
                setResult(Activity.RESULT_OK, Intent().apply {
                    data = state.uri
                })
                finish()
            }
        }
    }
}

/**
 * Preview only: it relies on the defaults, so the button is enabled and no dialog is shown.
 */
@Preview
@Composable
fun ImageResizeScreenPreview() {
    ImageResizeScreen(
        imageUri = Uri.parse("http://example.com/image.jpg"),
        onSendButtonClicked = {  },
    )
}

/**
 * Stateless form of the screen. All outside effects go through the callbacks, and the only state
 * it keeps is the dropdown's.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageResizeScreen(
    imageUri: Uri,
    onSendButtonClicked: (isResizeEnabled: Boolean) -> Unit,
    enableSendButton: Boolean = true,
    showErrorDialog: Boolean = false,
    onErrorDialogDismiss: () -> Unit = {},
    navigateBack: () -> Unit = {},
) {
    // Labels are resolved from resources on each composition. Index 0 is the initial selection,
    // and index 1 is the label that makes Send report true.
    val dropdownVariants = arrayOf(
        stringResource(R.string.image_resize_screen_dropdown_menu_item_full),
        stringResource(R.string.image_resize_screen_dropdown_menu_item_standard)
    )

    // Plain remember, so the menu comes back closed after a configuration change.
    var expanded by remember { mutableStateOf(false) }
    // rememberSaveable keeps the chosen label across configuration changes and process recreation.
    // It stores the label text, not an index.
    var selectedText by rememberSaveable { mutableStateOf(dropdownVariants[0]) }

    // onDismissRequest is empty, so tapping outside or pressing back does not close the dialog.
    // Only the Dismiss button calls onErrorDialogDismiss, and the dialog disappears only once the
    // caller stops passing true.
    if (showErrorDialog) {
        AlertDialog(
            icon = null,
            title = {
                Text(
                    text = "Error"
                )
            },
            text = {},
            confirmButton = {
                TextButton(
                    content = {
                        Text(
                            text = "Dismiss"
                        )
                    },
                    onClick = onErrorDialogDismiss
                )
            },
            dismissButton = null,
            onDismissRequest = {}
        )
    }

    // The Scaffold supplies innerPadding for the top bar, and the Column applies it so the image
    // is not drawn beneath the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = navigateBack) {
                        // The back arrow does not pop anything here. It only calls navigateBack,
                        // so what happens next is up to the caller.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Localized description"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = Color.White,
                )
            )
        },
        content = { innerPadding ->
            Column(modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(Color.Black)
            ) {
                // weight(1f) gives the image all vertical space left after the dropdown and button
                // are measured. ContentScale.Fit keeps its aspect ratio inside that area while
                // Coil loads it asynchronously.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUri)
                        .crossfade(true)
                        .build(),
                    contentDescription = stringResource(R.string.image_resize_screen_image_description),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
                // onExpandedChange ignores its argument and toggles the local flag. A tap on the
                // anchor therefore opens a closed menu and closes an open one.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        expanded = !expanded
                    },
                    modifier = Modifier
                        .padding(16.dp).align(Alignment.End)
                ) {
                    // The field is read-only and drops typed input, so its text changes only
                    // through a menu item click.
                    TextField(
                        // The `menuAnchor` modifier must be passed to the text field for correctness.
                        modifier = Modifier.menuAnchor(
                            type = MenuAnchorType.PrimaryNotEditable,
                            enabled = true
                        ),
                        readOnly = true,
                        value = selectedText,
                        onValueChange = {},
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        singleLine = true,
                    )
                    // An outside tap or back press closes the menu without changing the selection.
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = {
                            expanded = false
                        },
                    ) {
                        // Each label becomes one item. A click stores that exact string as the
                        // selection and closes the menu.
                        dropdownVariants.forEach { item ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = item,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                onClick = {
                                    selectedText = item
                                    expanded = false
                                },
                                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                            )
                        }
                    }
                }
                // The Box spans the full width so the button can be aligned to the bottom-end
                // corner.
                Box(modifier = Modifier.fillMaxWidth()) {
                    // Send compares the stored label with dropdownVariants[1]. For example,
                    // choosing the second label sends true, and the first label, which is also the
                    // initial one, sends false.
                    Button(
                        onClick = { onSendButtonClicked(dropdownVariants[1] == selectedText) },
                        modifier = Modifier.padding(16.dp).align(Alignment.BottomEnd),
                        enabled = enableSendButton,
                        content = {
                            Text("Send")
                        }
                    )
                }
            }
        }
    )
}
