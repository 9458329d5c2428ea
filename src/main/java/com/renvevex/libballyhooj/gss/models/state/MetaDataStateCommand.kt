package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand

/**
 * Meta data for a state command.
 *
 * @param participantFor Participant ID that this command is for.
 * @param participantFrom Participant ID that issued this command.
 * @param command Command that is being given.
 * @param revisionId The revision ID on which this command is supposed to be issued on.
 */
data class MetaDataStateCommand(
    val participantFor: String,
    val sessionId: String,
    val participantFrom: String,
    val command: GssStateCommand,
    val revisionId: Int
)
