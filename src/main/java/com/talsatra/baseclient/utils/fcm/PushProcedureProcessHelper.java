/*
 * Builds the localized text for procedure pushes from a chat message's procedure info, falling
 * back to the generic "procedure state changed" string whenever the message, its procedure info or
 * its subtype is missing or unrecognised. One method reads the subtype as a step event and the
 * other as an action kind. Both fill the chosen string with the procedure name and step caption.
 */
package com.talsatra.baseclient.utils.fcm;

import android.content.Context;

import com.talsatra.baseclient.R;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;

public class PushProcedureProcessHelper
{
    /**
     * Only STEP_COMPLETED and STEP_SKIPPED get specific text, and any other event keeps the
     * generic message. Example: a subtype that resolves to STEP_SKIPPED yields
     * procedure_step_state_skipped, filled with the procedure name and then the step caption.
     */
    public static String createMessageForProcedureStepState(Context context, AbsUserChatMessage messageDTO)
    {
        String message = context.getString(R.string.procedure_state_changed);
        // The event is checked for null before the switch because switching on a null enum throws
        // NullPointerException.
        if (messageDTO == null || messageDTO.getProcedureInfo() == null
                || messageDTO.getProcedureInfo().getSubtype() == null
                || TicketTaskStep.getEventFromString(messageDTO.getProcedureInfo().getSubtype()) == null)
        {
            return message;
        }

        TicketTaskStep.TicketTaskStepEvent event = TicketTaskStep.getEventFromString(messageDTO.getProcedureInfo().getSubtype());
        if (event == null)
        {
            return message;
        }

        switch (event)
        {
            case STEP_COMPLETED:
                message = context.getString(R.string.procedure_step_state_completed, messageDTO.getProcedureInfo().getProcedureName(),
                        messageDTO.getProcedureInfo().getStepCaption());
                break;
            case STEP_SKIPPED:
                message = context.getString(R.string.procedure_step_state_skipped, messageDTO.getProcedureInfo().getProcedureName(),
                        messageDTO.getProcedureInfo().getStepCaption());
                break;
        }
        return message;
    }

    /**
     * The subtype must be one of eight exact, case-sensitive action names; anything else returns
     * the generic message. Example: "TAKE_IMAGE" selects procedure_action_image.
     */
    public static String createMessageForProcedureAction(Context context, AbsUserChatMessage messageDTO)
    {
        String message = context.getString(R.string.procedure_state_changed);
        if (messageDTO == null || messageDTO.getProcedureInfo() == null
                || messageDTO.getProcedureInfo().getSubtype() == null)
        {
            return message;
        }

        int actionType;
        switch (messageDTO.getProcedureInfo().getSubtype())
        {
            case "TEXT_INPUT":
                actionType = R.string.procedure_action_text;
                break;
            case "SIGNATURE":
                actionType = R.string.procedure_action_signature;
                break;
            case "CHECKBOX":
                actionType = R.string.procedure_action_checkbox;
                break;
            case "SELECT_OPTION":
                actionType = R.string.procedure_action_select_option;
                break;
            case "TAKE_IMAGE":
                actionType = R.string.procedure_action_image;
                break;
            case "RECORD_AUDIO":
                actionType = R.string.procedure_action_audio;
                break;
            case "RECORD_VIDEO":
                actionType = R.string.procedure_action_video;
                break;
            case "SCAN_BARCODE":
                actionType = R.string.procedure_action_scan_barcode;
                break;
            default:
                return message;
        }
        // Every action string receives the procedure name as its first format argument and the
        // step caption as its second.
        return context.getString(actionType, messageDTO.getProcedureInfo().getProcedureName(), messageDTO.getProcedureInfo().getStepCaption());
    }
}
