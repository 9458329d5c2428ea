/*
 * A distinct type for step system messages that adds nothing; subclasses still supply the
 * background.
 */
package com.talsatra.common.adapters.viewholders.ticket_task;

import android.view.View;

public abstract class ProcedureStepSystemMessageChatViewHolder extends ProcedureStateChatViewHolder {
    public ProcedureStepSystemMessageChatViewHolder(View itemView) {
        super(itemView);
    }
}
