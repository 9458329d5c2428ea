/*
 * Lists the kinds of system message; each constant's name is what metadata and content store.
 */
package com.renvevex.lime.workboxmessages.data.entity

enum class SystemWorkboxMessageSubtype {
    WorkboxOpened,
    WorkboxClosed,
    WorkboxReopened,
    ParticipantAdded,
    ParticipantRemoved,
    LiveSessionStarted,
    LiveSessionEnded,
    GuestAdded,
    GuestJoined,
    GuestRemoved
}
