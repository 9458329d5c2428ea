/*
 * Derives display titles, status checks, durations, a details list, a call target and a read
 * position from a Workbox. Several functions compare members against the signed-in user's id from
 * HLClient. That id is cast to Int, or becomes null if it isn't one, so the user is left out of
 * titles and matched in lookups. isActive drives both getDuration and the details list.
 */
package com.renvevex.lime.misc.ext

import android.content.Context
import com.talsatra.common.help_lightning.call.CalleeInfo
import com.talsatra.common.utils.DateUtils
import com.talsatra.common.utils.TimeUtils
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.Workbox
import java.util.Date

/**
 * Participants sorted by name come first, then guests sorted by name, and the current user is left
 * out. For example, participants Bo and Al with guest Cy give "Al, Bo, Cy".
 */
fun Workbox.getParticipantsTitle(): String {
    val currentUserId = (HLClient.hlGaldrClient.currentUser.id) as? Int?

    val list = participants
        .filter { it.id != currentUserId }
        .sortedBy { it.name }
        .map { it.name }
    val guests = guests
        .filter { it.id != currentUserId }
        .sortedBy { it.name }
        .map { it.name }
    val participants = list + guests
    return participants.joinToString(", ")
}

fun Workbox.getIdAsTitle(context: Context): String {
    // A non-positive id shows the offline label instead of a number.
    return if (id > 0) {
        id.toString()
    } else {
        context.getString(R.string.offline_label)
    }
}

/**
 * Only REPORTED and ASSIGNED count as active.
 */
fun Workbox.isActive(): Boolean = status == Status.REPORTED || status == Status.ASSIGNED

fun Workbox.isCurrentUserGuest(): Boolean {
    val currentUserId = (HLClient.hlGaldrClient.currentUser.id) as? Int?
    return guests.any { it.id == currentUserId }
}

/**
 * Gives milliseconds since reportedAt: up to now while active, otherwise up to closedAt, or 0 when
 * closedAt is null. For example, reported at 1000 and closed at 61000 gives 60000.
 */
fun Workbox.getDuration(): Long {
    return if (isActive()) {
        val now = Date()
        now.time - reportedAt.time
    } else {
        closedAt?.let { (it.time - reportedAt.time) } ?: 0
    }
}

/**
 * A workbox with at most one participant and no guests counts as a memo.
 */
fun Workbox.isMemo(): Boolean {
    return participants.size < 2 && guests.isEmpty()
}

/**
 * Guests never qualify, because ownership is looked up among participants only.
 */
fun Workbox.canEdit(currentUserId: Int): Boolean {
    return isActive() && isUserOwner(currentUserId)
}

fun Workbox.isUserOwner(currentUserId: Int): Boolean {
    return participants.find { it.id == currentUserId }?.owner == true
}

/**
 * Rows come in display order: id, creator, creation time, then last update when active or closed
 * time otherwise, then duration.
 */
fun Workbox.getDetailsInfoFields(context: Context): List<Pair<String, String>> {
    val fields = mutableListOf<Pair<String, String>>()
    fields.add(Pair(context.getString(R.string.details_workbox_id), getIdAsTitle(context)))
    fields.add(Pair(context.getString(R.string.details_workbox_created_by), createdBy.name))
    fields.add(
        Pair(
            context.getString(R.string.details_workbox_created_on),
            DateUtils.toDateTimeSortLocalized(reportedAt.time)
        )
    )
    if (isActive()) {
        fields.add(
            Pair(
                context.getString(R.string.details_workbox_last_update),
                DateUtils.toDateTimeSortLocalized(lastActiveAt.time)
            )
        )
    } else {
        fields.add(
            Pair(
                context.getString(R.string.details_workbox_closed_on),
                DateUtils.toDateTimeSortLocalized(closedAt?.time ?: 0)
            )
        )
    }
    fields.add(
        Pair(
            context.getString(R.string.details_workbox_duration),
            TimeUtils.getDHMFromDuration(getDuration())
        )
    )
    return fields
}

/**
 * With exactly two members in total, the callee is the member other than the current user,
 * searched among participants first. Any other count uses the workbox's own id and title. For
 * example, one participant who is the current user plus one guest resolves to the guest.
 */
fun Workbox.getCalleeInfo(): CalleeInfo {
    return if (this.participants.size + this.guests.size == 2) {
        val currentUserId = (HLClient.hlGaldrClient.currentUser.id) as? Int?
        val participant = this.participants.find { it.id != currentUserId }
        if (participant == null) {
            // No other participant: the callee is the guest
            val guest = this.guests.firstOrNull { it.id != currentUserId }
            if (guest == null) {
                CalleeInfo("", "", "")
            } else {
                CalleeInfo(
                    id = guest.id.toString(),
                    name = guest.name,
                    avatarUrl = guest.avatar.url
                )
            }
        } else {
            CalleeInfo(
                id = participant.id.toString(),
                name = participant.name,
                avatarUrl = participant.avatar.url
            )
        }
    } else {
        CalleeInfo(
            id = this.id.toString(),
            name = this.title ?: "", avatarUrl = ""
        )
    }
}

/**
 * Looks up the current user among participants first, then among guests, and returns -1 when the
 * user is in neither list.
 */
fun Workbox.getLastReadMessageForCurrentUser(): Int {
    val currentUserId = (HLClient.hlGaldrClient.currentUser.id) as? Int?
    val participant = this.participants.find { it.id == currentUserId }
    if (participant == null) {
        val guest = this.guests.find { it.id == currentUserId }
        return guest?.lastReadMessage ?: -1
    } else {
        return participant.lastReadMessage
    }
}

/**
 * Property forms of the functions above, for callers that read them as properties. Their getters
 * get other JVM names, as the functions already use the plain ones.
 */
val Workbox.participantsTitle: String @JvmName("participantsTitleOf") get() = getParticipantsTitle()
val Workbox.isActive: Boolean @JvmName("isActiveProperty") get() = isActive()
val Workbox.isMemo: Boolean @JvmName("isMemoProperty") get() = isMemo()
val Workbox.lastReadMessageForCurrentUser: Int
    @JvmName("lastReadMessageForCurrentUserOf") get() = getLastReadMessageForCurrentUser()
