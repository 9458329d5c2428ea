/*
 * Renders the rows of a recent-calls list in Jetpack Compose, plus an offline caption panel and a
 * two-button alert dialog. RecentCallItem builds one horizontal row from left to right: a
 * call-direction icon, an avatar box with an optional group badge, a weighted text column, an
 * optional time and an optional details button. Its flags choose the icons, the title color and
 * the alpha of each part. The alpha constants are shared by these parts to dim unreachable
 * contacts and to tint group-call rows. The string-based HLAlertDialog wraps its text in a
 * composable and delegates to the slot-based overload, which builds the Material3 AlertDialog.
 */
package com.renvevex.lime.fragments.recent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renvevex.lime.R

// region Alpha values
private const val FULL_ALPHA = 1f
/**
 * Applied to the avatar and the text column when isReachable is false, so the contact reads as
 * disabled.
 */
private const val HALF_ALPHA = 0.5f
/**
 * Mixed into the primary color to give group-call rows a faint background tint.
 */
private const val LOW_ALPHA = 0.2f
// endregion

/**
 * Encapsulates the recent calls item.
 * @param isOutgoing Flag denoting direction of call.
 * @param isGroupCall Flag denoting whether the call was a group call or not.
 * @param isSuccessful Flag denoting whether the call was successful or not.
 * @param showDetailsIcon Flag determining if the details icon is shown or not (hidden/shown).
 * @param avatarUrl Url for call participant avatar.
 * @param name Call participant name.
 * @param extendedInfo1 First row of extended information.
 * @param extendedInfo2 Second row of extended information.
 * @param onClick Callback function for on click events.
 * @param onLongClick Callback function for onlong click events.
 * @param onDetailsClick Callback functionfor onDetailsIcon click events.
 * @param isReachable Flag denoting disabled state of the contact item(enabled/disabled)
 * @param callTime Indicates the time when call was initiated.(not displayed when set to null)
 * @param isDeviceUser Flag denoting a device user; shows the device avatar when no avatar url is set.
 */
@Composable
fun RecentCallItem(
    isOutgoing: Boolean,
    isGroupCall: Boolean,
    isSuccessful: Boolean = true,
    showDetailsIcon: Boolean = false,
    avatarUrl: String? = null,
    name: String,
    extendedInfo1: String? = null,
    extendedInfo2: String? = null,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    onDetailsClick: () -> Unit = {},
    isReachable: Boolean = true,
    callTime: String? = null,
    isDeviceUser: Boolean = false
) {
    // The whole row is one combinedClickable: a tap calls onClick and a long press calls
    // onLongClick. The row aligns children to the top, so each child that needs centering sets
    // align(CenterVertically) itself. defaultMinSize keeps the row at least 72dp tall even when it
    // has no extended lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isGroupCall) MaterialTheme.colorScheme.primary.copy(alpha = LOW_ALPHA) else MaterialTheme.colorScheme.surface)
            .defaultMinSize(minHeight = 72.dp)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the call direction picks this icon. A missed call is shown through the title color,
        // not here, and the icon is not dimmed for unreachable contacts.
        Icon(
            painterResource(id = if (isOutgoing) R.drawable.ic_outgoing_call_24px else R.drawable.ic_incoming_call_24px),
            contentDescription = "call direction icon",
            modifier = Modifier
                .padding(start = 16.dp)
                .align(Alignment.CenterVertically)
                .width(26.dp)
                .height(26.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
        // Fixed 40dp square that stacks the avatar and the group badge. The badge overrides
        // contentAlignment with its own BottomEnd alignment.
        Box(
            modifier = Modifier
                .padding(start = 16.dp)
                .align(Alignment.CenterVertically)
                .width(40.dp)
                .height(40.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The device avatar is used only when isDeviceUser is true and avatarUrl is null or
            // empty. For example, isDeviceUser=true with avatarUrl="" shows the device icon, while
            // any non-empty URL goes to AsyncImage whatever isDeviceUser is. AsyncImage shows the
            // generic user avatar drawable while loading and when loading fails.
            if (isDeviceUser && avatarUrl.isNullOrEmpty()) Icon(
                painterResource(id = R.drawable.ic_device_avatar),
                contentDescription = "avatar icon",
                modifier = Modifier
                    .alpha(if (isReachable) FULL_ALPHA else HALF_ALPHA)
                    .width(40.dp)
                    .height(40.dp)
            ) else AsyncImage(
                model = avatarUrl,
                contentDescription = "avatar icon",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .alpha(if (isReachable) FULL_ALPHA else HALF_ALPHA)
                    .clip(shape = CircleShape),
                placeholder = painterResource(id = R.drawable.hltheme_ic_user_avatar),
                error = painterResource(id = R.drawable.hltheme_ic_user_avatar),
            )
            // The badge is declared after the avatar, so it draws on top, as a 20dp white circle
            // overlapping the avatar's bottom-right corner.
            if (isGroupCall) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(20.dp)
                        .align(Alignment.BottomEnd)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        painterResource(id = R.drawable.ic_icon_expert_group),
                        contentDescription = "avatar icon",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        // The error color is used only for incoming calls that were not successful. With
        // isOutgoing=false and isSuccessful=false the title turns red. An outgoing call that
        // failed keeps onSurface.
        val titleColor = if (!isOutgoing && !isSuccessful) MaterialTheme.colorScheme.error else
            MaterialTheme.colorScheme.onSurface
        // weight(1f) gives the column all the width left after the fixed-size icons, which pushes
        // callTime and the details button to the row's right end.
        Column(modifier = Modifier
            .weight(1f)
            .padding(start = 16.dp)) {
            // The name is cut to one line with an ellipsis. The extended lines below set no
            // maxLines and may wrap.
            Text(
                modifier = Modifier.alpha(if (isReachable) FULL_ALPHA else HALF_ALPHA),
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = titleColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Each extended line appears only when non-null. An empty string still adds an empty
            // Text.
            extendedInfo1?.let {
                Text(
                    modifier = Modifier.alpha(if (isReachable) FULL_ALPHA else HALF_ALPHA),
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Same rule as the first line: it is omitted only when null.
            extendedInfo2?.let {
                Text(
                    modifier = Modifier.alpha(if (isReachable) FULL_ALPHA else HALF_ALPHA),
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Unlike the name and extended lines, the call time is not dimmed when the contact is
        // unreachable.
        callTime?.let {
            Text(
                modifier = Modifier.align(Alignment.CenterVertically),
                text = it,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The 72dp square matches the row's minimum height and carries its own clickable, so taps
        // inside it call onDetailsClick instead of the row's onClick.
        if (showDetailsIcon)
            Box(
                modifier = Modifier
                    .width(72.dp)
                    .height(72.dp)
                    .clickable(onClick = onDetailsClick),
                contentAlignment = Alignment.TopStart
            ) {
                // The 26dp icon is centered inside the 72dp touch area, overriding the box's
                // TopStart alignment.
                Icon(
                    painterResource(id = R.drawable.ic_info_outline_black_24dp),
                    contentDescription = "avatar icon",
                    modifier = Modifier
                        .width(26.dp)
                        .height(26.dp)
                        .align(Alignment.Center)
                )
            }
    }
}

/**
 * Shows an outgoing one-to-one call with both extended lines next to an incoming group call with
 * the tinted background and badge.
 */
@Preview
@Composable
fun RecentCallItemPreview() {
    Column {
        RecentCallItem(
            isOutgoing = true,
            isGroupCall = false,
            name = "John Doe",
            extendedInfo1 = "12:00",
            extendedInfo2 = "12:00",
            callTime = "Friday 12:00",
        )
        RecentCallItem(
            isOutgoing = false,
            isGroupCall = true,
            name = "John Doe",
            callTime = "Friday 12:00",
        )
    }
}

/**
 * The Column applies padding before background, so only the inner band is colored: 200dp height
 * minus 52dp top and 52dp bottom leaves a 96dp tall colored area. The outer Box insets it 64dp on
 * each side.
 */
@Preview(showBackground = true)
@Composable
fun OfflineCaption() {
    /*
    Displays caption text and description text for offline notification.
    */
    Box(
        modifier = Modifier
            .padding(start = 64.dp, end = 64.dp)
    ) {
        // Both texts below are centered horizontally and spaced 16dp from the item above. They use
        // inverseOnSurface to contrast with the onSecondaryContainer background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .padding(
                    top = 52.dp,
                    bottom = 52.dp
                )
                .background(MaterialTheme.colorScheme.onSecondaryContainer),
        ) {
            Text(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally),
                text = stringResource(R.string.offline_title),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.inverseOnSurface,
            )
            Text(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally),
                text = stringResource(R.string.offline_subtitle_calls),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.inverseOnSurface
            )
        }
    }
}

/**
 * Renders OfflineCaption as a second preview entry.
 */
@Preview(showBackground = true)
@Composable
fun CustomLayoutPreview() {
    OfflineCaption()
}

/**
 * Convenience overload for plain text: it wraps dialogText in a Text composable and forwards the
 * rest positionally. This works only while both overloads keep the same parameter order. The
 * default button labels come from string resources, resolved during composition.
 */
@Composable
fun HLAlertDialog(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    dialogTitle: String,
    dialogText: String,
    okButtonText: String = stringResource(R.string.ok),
    cancelButtonText: String = stringResource(R.string.cancel),
) = HLAlertDialog(
    onDismissRequest,
    onConfirmation,
    dialogTitle,
    dialogText = {
        Text(text = dialogText)
    },
    okButtonText,
    cancelButtonText
)

/**
 * Slot-based overload: dialogText can be any composable content, such as the styled multi-line
 * body in the preview below.
 */
@Composable
fun HLAlertDialog(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    dialogTitle: String,
    dialogText: @Composable () -> Unit,
    okButtonText: String = stringResource(R.string.ok),
    cancelButtonText: String = stringResource(R.string.cancel),
) {
    // A back press, a tap outside the dialog and the Cancel button all call onDismissRequest. The
    // confirm button calls only onConfirmation. The dialog stays on screen as long as the caller
    // keeps composing HLAlertDialog, so the caller's callbacks must change that state to close it.
    AlertDialog(
        onDismissRequest = { onDismissRequest.invoke() },
        confirmButton = {
            TextButton(
                onClick = { onConfirmation.invoke() }
            ) {
                Text(text = okButtonText)
            }
        },
        dismissButton = {
            TextButton(
                onClick = { onDismissRequest.invoke() }
            ) {
                Text(text = cancelButtonText)
            }
        },
        title = {
            Text(text = dialogTitle)
        },
        text = dialogText
    )
}

/**
 * Exercises the slot overload with three lines: two resource strings around a bold 16sp line built
 * with an AnnotatedString span.
 */
@Preview(showBackground = true)
@Composable
fun HLAlertDialogPreview() {
    HLAlertDialog(
        onDismissRequest = { },
        onConfirmation = { },
        dialogTitle = "Title",
        dialogText = {
            Column {
                Text(text = stringResource(R.string.message_unreachable_top))
                Text(
                    text = buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                            append("This is Sparta!")
                        }
                    },
                    fontSize = 16.sp
                )
                Text(text = stringResource(R.string.message_unreachable_bottom))
            }
        }
    )
}
