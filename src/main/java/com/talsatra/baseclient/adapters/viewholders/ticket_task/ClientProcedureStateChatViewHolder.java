/*
 * Client variant of the procedure state row; the only change is the background drawable returned
 * to the base class through getBackgroundResource.
 */
package com.talsatra.baseclient.adapters.viewholders.ticket_task;

import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.common.adapters.viewholders.ticket_task.ProcedureStateChatViewHolder;

public class ClientProcedureStateChatViewHolder extends ProcedureStateChatViewHolder {

    public ClientProcedureStateChatViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected int getBackgroundResource() {
        return R.drawable.ticket_screen_new_ticket_btn_normal;
    }
}
