/*
 * Extension functions that build workbox chat data for ticket procedures. getProcedureInfo builds
 * a chat message from a task action, takes its ProcedureInfo and turns it into the workbox entity
 * through toV2. getMessageFormatted picks a localized template for the procedure's state, fills in
 * the values and returns text with the inserted procedure name, and for cancellations the sender
 * name, in bold.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context
import android.text.SpannableString

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.CheckBoxTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SelectOptionTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction
import com.talsatra.common.utils.DateUtils
import com.talsatra.common.utils.TextUtils
import com.renvevex.lime.R
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage

fun TicketTaskAction<*>.getProcedureInfo(workboxId: Int, stepCaption: String, stepNumber: Int, actionNumber: Int, taskUuid: String, taskId: Int, knowledgeProcedureId: Int, procedureName: String): com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo {
    val procedureInfo = generateChatMessage(workboxId, stepCaption, stepNumber, actionNumber, taskUuid, taskId, knowledgeProcedureId, procedureName).procedureInfo
    return procedureInfo.toV2()
}

/**
 * Fields are passed by position, so their order must match the entity constructor. An actionTime
 * of zero or less is replaced with the current time.
 */
fun com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo.toV2() = ProcedureInfo(
        type,
        subtype,
        comment,
        name,
        stepCaption,
        stepNumber,
        actionNumber,
        taskUuid,
        taskId,
        procedureName,
        id,
        if (actionTime > 0) actionTime else System.currentTimeMillis(),
        valueInfo,
        isStepMandatory,
        knowledgeProcedureId,
        isForwarded
)

fun ProcedureStateWorkboxChatMessage.getMessageFormatted(context: Context): SpannableString {
    val messageStringFormatted: String
    val args: Array<Any?>
    val argsToMakeBoldPositions: Array<Int>

    // Because this when is an expression over the enum with no else branch, a new ProcedureState
    // value will not compile until it gets a template here.
    messageStringFormatted = when (procedureState) {
        ProcedureState.NEW -> context.getString(R.string.ticket_procedure_state_chat_message_added)
        ProcedureState.CANCELED -> context.getString(R.string.ticket_procedure_state_chat_message_canceled)
        ProcedureState.DELETED -> context.getString(R.string.ticket_procedure_state_chat_message_deleted)
        ProcedureState.ENDED -> context.getString(R.string.ticket_procedure_state_chat_message_ended)
        ProcedureState.PAUSED -> context.getString(R.string.ticket_procedure_state_chat_message_paused)
        ProcedureState.STARTED -> context.getString(R.string.ticket_procedure_state_chat_message_started)
        ProcedureState.RESUMED -> context.getString(R.string.ticket_procedure_state_chat_message_resumed)
    }

    // The cancel message takes three arguments: procedure name, sender and time. Every other state
    // takes two: name and time.
    if (procedureState == ProcedureState.CANCELED) {
        val name = sender?.name ?: senderName
        args = arrayOf(procedureName, name, DateUtils.toTimeLocalized(sentTime.time))

        val firstArg = messageStringFormatted.indexOf("%s")
        // This finds where the sender name lands in the result: the second placeholder's index,
        // moved by the procedure name's length minus the two characters of the first placeholder.
        // For "%s by %s" and the name "Pump": 6 + 4 - 2 = 8.
        val senderArg = messageStringFormatted.indexOf("%s", firstArg + 1) + procedureName.length -2
        // The array holds a start offset and then a length for each value to bold.
        argsToMakeBoldPositions = arrayOf(firstArg, procedureName.length, senderArg, name.length)
    }
    else {
        args = arrayOf(procedureName, DateUtils.toTimeLocalized(sentTime.time))
        // Nothing is substituted before the first placeholder, so its index in the template is
        // also where the name starts in the result.
        argsToMakeBoldPositions = arrayOf(messageStringFormatted.indexOf("%s"), procedureName.length)
    }

    val result = String.format(messageStringFormatted, *args)
    return TextUtils.spanBoldText(result, *argsToMakeBoldPositions)
}

/**
 * This is true only for checkbox and select-option actions.
 */
fun TicketTaskAction<*>.shouldSendMessageForActionDelete() = this is CheckBoxTaskAction || this is SelectOptionTaskAction //todo for other actions also
