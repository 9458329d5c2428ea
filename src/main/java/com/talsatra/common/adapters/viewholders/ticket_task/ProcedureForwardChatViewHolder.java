/*
 * A chat row with an icon and a title text, each found by id after the base class has set up its
 * shared views; the title uses the same content_title id as the task action rows.
 */
package com.talsatra.common.adapters.viewholders.ticket_task;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.common.adapters.ChatViewHolderBase;
import com.talsatra.fieldbitcommon.R;

public class ProcedureForwardChatViewHolder extends ChatViewHolderBase {
    public ImageView mLogicIcon;
    public TextView mTitle;

    public ProcedureForwardChatViewHolder(View view) {
        super(view);

        mLogicIcon = (ImageView) view.findViewById(R.id.logic_icon);
        mTitle = (TextView) view.findViewById(R.id.content_title);
    }
}
