/*
 * A task action row that uses only the base title, number and shared chat views, adding none of
 * its own.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;

public class TextInputActionChatViewHolder extends BaseTaskActionChatViewHolder {
    public TextInputActionChatViewHolder(View view) {
        super(view);
    }
}
