/*
 * Adds a title and an action number text to the shared chat row views; each task action holder in
 * this package extends it with its own views.
 */
package com.talsatra.common.adapters.viewholders.ticket_task.actions;

import android.view.View;
import android.widget.TextView;

import com.talsatra.common.adapters.ChatViewHolderBase;
import com.talsatra.fieldbitcommon.R;

public class BaseTaskActionChatViewHolder extends ChatViewHolderBase {
    public TextView mTitle;
    public TextView mStepActionNumber;

    public BaseTaskActionChatViewHolder(View view) {
        super(view);
        mTitle = (TextView) view.findViewById(R.id.content_title);
        mStepActionNumber = (TextView) view.findViewById(R.id.step_action_number);
    }
}
