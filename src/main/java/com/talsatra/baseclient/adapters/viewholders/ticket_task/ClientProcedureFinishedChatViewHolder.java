/*
 * Client row for a finished procedure event, handing its parent class a client state holder
 * wrapped around the row's system_message child view.
 */
package com.talsatra.baseclient.adapters.viewholders.ticket_task;

import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.common.adapters.viewholders.ticket_task.ProcedureFinishedEventChatViewHolder;

public class ClientProcedureFinishedChatViewHolder extends ProcedureFinishedEventChatViewHolder {

    public ClientProcedureFinishedChatViewHolder(View itemView) {
        // The state holder is built on the child view, not on the whole row, so its lookups and
        // background apply only inside system_message.
        super(itemView, new ClientProcedureStateChatViewHolder(itemView.findViewById(R.id.system_message)));
    }
}
